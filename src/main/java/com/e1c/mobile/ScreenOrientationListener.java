/*
 * Watches device rotation and applies a new screen orientation only after the reading has stayed
 * unchanged for more than 555 ms. Mode 0 drives App, whose state lives in App's static fields and
 * whose changes reach native code. Mode 1 drives the zxing CaptureActivity, whose state lives on
 * the activity and is applied with setRequestedOrientation. Each constructor seeds the tentative
 * and applied orientation from the current screen and observes the auto-rotate setting. The
 * listener stays disabled while rotation is locked.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureActivity;

public final class ScreenOrientationListener extends OrientationEventListener {
	public ScreenOrientationListener(App activity, Activity context) {
		super(context);
		mode = 0;
		this.activity = activity;
		int orientation = Utils.getScreenOrientation();
		App.tentativeDeviceOrientation = orientation;
		App.deviceOrientation = orientation;
		activity.setRequestedOrientation(orientation);
		ContentResolver resolver = activity.getContentResolver();
		// An ACCELEROMETER_ROTATION value of 0 means auto-rotate is off; the observer is
		// registered on that setting's URI.
		activity.lockDeviceOrientation = Settings.System.getInt(resolver,
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
		resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				true, activity.contentObserverMedia);
		// The enable override repeats this check, so later enable calls cannot start the listener
		// while rotation is locked.
		if (activity.lockDeviceOrientation)
			disable();
	}

	public ScreenOrientationListener(CaptureActivity activity, Activity context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		mode = 1;
		this.activity = activity;
		Display defaultDisplay = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		activity.tentativeOrientation = activity.orientationFromRotation(defaultDisplay.getRotation());
		activity.appliedOrientation = activity.tentativeOrientation;
		activity.setRequestedOrientation(activity.tentativeOrientation);
		ContentResolver contentResolver = activity.getContentResolver();
		activity.rotationLocked = Settings.System.getInt(contentResolver,
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
		contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				true, activity.autoRotateObserver);
		if (activity.rotationLocked)
			disable();
	}

	@Override
	public void enable() {
		// Mode 0 reads the lock flag from App; any other mode reads it from CaptureActivity.
		switch (mode) {
			case 0:
				if (!((App)activity).lockDeviceOrientation)
					super.enable();
				break;
			default:
				if (!((CaptureActivity)activity).rotationLocked)
					super.enable();
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		switch (mode) {
			case 0:
				App appContext = (App)activity;
				// -1 (ORIENTATION_UNKNOWN, such as a device lying flat) pulls the tentative value
				// back to the applied one, restarting the timer only if they differed.
				if (orientation == -1) {
					if (App.tentativeDeviceOrientation != App.deviceOrientation) {
						App.tentativeDeviceOrientationTime = System.currentTimeMillis();
						App.tentativeDeviceOrientation = App.deviceOrientation;
					}
				} else {
					// Maps degrees to a quarter-turn index centred on each axis. 0 gives 405 % 360
					// = 45, and 45 / 90 = 0. 90 gives 315 / 90 = 3, 180 gives 2 and 270 gives 1.
					// 44 still gives 0, but 46 gives 359 / 90 = 3.
					int newOrientation = Utils.orientationFromRotation(((405 - orientation) % 360) / 90);

					// Every change of the tentative value restarts the hold timer, so a jittery
					// reading is never applied.
					if (App.tentativeDeviceOrientation != newOrientation) {
						App.tentativeDeviceOrientationTime = System.currentTimeMillis();
						App.tentativeDeviceOrientation = newOrientation;
					}
				}
				// a new orientation is applied only after it has been held for a while
				if (App.tentativeDeviceOrientationTime != 0 && System.currentTimeMillis() - App.tentativeDeviceOrientationTime > 555) {
					// A time of 0 marks nothing pending, so each change is applied at most once,
					// on a later sensor callback.
					App.tentativeDeviceOrientationTime = 0;
					if (App.deviceOrientation != App.tentativeDeviceOrientation) {
						UIView.erecorrect = true;
						// With a content view, the change goes to native code; before one exists,
						// it goes through App.setInterfaceOrientation.
						if (appContext.contentView != null) {
							App.deviceOrientation = App.tentativeDeviceOrientation;
							App.NativeOnOrientationChanged(App.deviceOrientation);
						}
						else
							App.setInterfaceOrientation(App.deviceOrientation = App.tentativeDeviceOrientation);
					}
				}
				break;
			default:
				CaptureActivity captureActivity = (CaptureActivity)activity;
				if (orientation == -1) {
					if (captureActivity.tentativeOrientation != captureActivity.appliedOrientation) {
						captureActivity.tentativeOrientationTime = System.currentTimeMillis();
						captureActivity.tentativeOrientation = captureActivity.appliedOrientation;
					}
				} else {
					int screenOrientation = captureActivity.orientationFromRotation(((405 - orientation) % 360) / 90);
					if (captureActivity.tentativeOrientation != screenOrientation) {
						captureActivity.tentativeOrientationTime = System.currentTimeMillis();
						captureActivity.tentativeOrientation = screenOrientation;
					}
				}

				// Same 555 ms hold as in mode 0, after which the scanner activity requests the new
				// orientation itself.
				if (captureActivity.tentativeOrientationTime != 0 && System.currentTimeMillis() - captureActivity.tentativeOrientationTime > 555L) {
					captureActivity.tentativeOrientationTime = 0;
					if (captureActivity.appliedOrientation != captureActivity.tentativeOrientation) {
						captureActivity.appliedOrientation = captureActivity.tentativeOrientation;
						captureActivity.setRequestedOrientation(captureActivity.appliedOrientation);
					}
				}
		}
	}

	public final Activity activity;
	/**
	 * 0 when built for App, 1 for CaptureActivity.
	 */
	public final int mode;
}
