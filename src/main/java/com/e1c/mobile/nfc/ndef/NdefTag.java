/*
 * Wraps one discovered tag through its Ndef or NdefFormatable technology object and queues read,
 * make-read-only and write requests as tasks. All tasks go to a single static single-thread
 * executor, so tag operations for every instance run one at a time in submission order. The
 * callbackProc value from each request is passed unchanged to its task. The support checks report
 * what the held technology objects allow.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nfctasks.NdefReadTask;
import nfctasks.NdefWriteTask;

public class NdefTag {
	public static final String NDEF_CLASS_NAME;
	static {
		// Canonical class names are resolved once, when the class loads.
		NDEF_CLASS_NAME = Ndef.class.getCanonicalName();
	}

	public static final String NDEF_FORMATABLE_CLASS_NAME;
	static {
		NDEF_FORMATABLE_CLASS_NAME = NdefFormatable.class.getCanonicalName();
	}

	/**
	 * One worker thread is shared by all NdefTag instances, so operations on different tags are
	 * serialized too.
	 */
	public static final ExecutorService EXECUTOR;
	static {
		EXECUTOR = Executors.newSingleThreadExecutor();
	}

	public Ndef ndef;
	/**
	 * Either technology may be null; the support checks treat a non-null formatable alone as
	 * enough.
	 */
	public NdefFormatable formatable;
	public int maxSize;
	public InternalRecordNdef[] cachedRecords;

	/*
	 * JNI methods
	 */
	public native void NativeOnNdefMessageReadComplete(long callbackProc, int messageSize,
			InternalRecordNdef[] records);

	public native void NativeOnNdefMessageReadFailed(long callbackProc, String message);

	public native void NativeOnNdefTagMakeReadonlyComplete(long callbackProc);

	public native void NativeOnNdefTagMakeReadonlyFailed(long callbackProc, String message);

	public native void NativeOnNdefMessageWriteComplete(long callbackProc);

	public native void NativeOnNdefMessageWriteFailed(long callbackProc, String message);

	public int getMaxSize() {
		return maxSize;
	}

	// task mode 0 reads the message, mode 1 makes the tag read-only
	public void getMessageNdef(final long callbackProc) {
		NdefReadTask task = new NdefReadTask(this, callbackProc, 0);
		EXECUTOR.execute(task);
	}

	public void makeTagReadonly(final long callbackProc) {
		NdefReadTask task = new NdefReadTask(this, callbackProc, 1);
		EXECUTOR.execute(task);
	}

	public void writeMessage(long callbackProc, NdefMessageBuilder builder) {
		// The builder is turned into an NdefMessage on the calling thread, before the write is
		// queued.
		this.writeMessage(callbackProc, builder.toNdefMessage());
	}

	public void writeMessage(long callbackProc, NdefMessage message) {
		NdefWriteTask task = new NdefWriteTask(this, message, callbackProc);
		EXECUTOR.execute(task);
	}

	public boolean tagWriteLockSupported() {
		// True for any formatable tag, without asking it; for an Ndef tag it depends on
		// canMakeReadOnly.
		return (ndef != null && ndef.canMakeReadOnly()) || (formatable != null);
	}

	public boolean writeOnTagSupported() {
		return (ndef != null && ndef.isWritable()) || (formatable != null);
	}

}
