/*
 * Bridges native code to Java threads. Work items run on executor, and timers are scheduled on it
 * after a delay in milliseconds. ucall and the hourglass sync are posted to the activity's UI
 * thread as task objects. runWorkItem, runTimer, syncHourglass and performOnSystemThread call
 * straight into native code on the calling thread.
 */
package com.e1c.mobile;

import android.app.Activity;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread
{
	/**
	 * It is never assigned in this class, so it must be set before dispatchWorkItem or
	 * dispatchTimer is called.
	 */
	public static ScheduledThreadPoolExecutor executor;

	private static native void workItemCallback(long f);
	private static native void timerCallback(long f);
	private static native void PerformOnSystemThread(long f);
	private static native void NativeHourglassSync();
	public static void syncHourglass()
	{
		NativeHourglassSync();
	}
	public static void performOnSystemThread(long payload)
	{
		PerformOnSystemThread(payload);
	}

	public final static NativeCallbackTask ucallTask = new NativeCallbackTask(1);
	public static void runWorkItem(long ctx)
	{
		workItemCallback(ctx);
	}
	public static void runTimer(final long ctx)
	{
		timerCallback(ctx);
	}
	public static void dispatchWorkItem(long ctx)
	{
		NativeCallbackTask task = new NativeCallbackTask(2);
		task.argument = ctx;
		executor.execute(task);
	}
	public static void dispatchTimer(long ctx, long delay)
	{
		NativeCallbackTask task = new NativeCallbackTask(0);
		task.argument = ctx;
		executor.schedule(task, delay, TimeUnit.MILLISECONDS);
	}
	public static void syncHourglassOnUIThread()
	{
		Activity activity = App.sActivity;
		// With no activity the hourglass sync is dropped without notice, and ucall does the same
		// with its action.
		if (activity != null)
			activity.runOnUiThread(new AppShutdownTask(1));
	}
	public static void ucall(long action)
	{
		Activity activity = App.sActivity;
		if (activity != null)
		{
			// Each call gets its own task, so a second ucall before the first runs keeps both actions.
			NativeCallbackTask task = new NativeCallbackTask(1);
			task.argument = action;
			activity.runOnUiThread(task);
		}
	}

}
