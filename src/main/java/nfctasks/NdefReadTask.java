/*
 * Each path reports its outcome to the core through callbackProc. Each tag technology is connected
 * before use and closed in a finally block. Any exception, including one thrown while closing,
 * becomes a failed notice carrying the exception's text.
 */
package nfctasks;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;

import com.e1c.mobile.nfc.ndef.NdefMessageParser;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

/**
 * Runs on NdefTag's executor: mode 0 reads the tag's message, mode 1 makes the tag read-only (a formatable tag is
 * formatted read-only with an empty record); the outcome goes to the core's callback.
 */
public class NdefReadTask implements Runnable {
	private final NdefTag tag;
	private final long callbackProc;
	private final int mode;

	public NdefReadTask(NdefTag tag, long callbackProc, int mode) {
		this.tag = tag;
		this.callbackProc = callbackProc;
		this.mode = mode;
	}

	@Override
	public void run() {
		// Any mode other than 0, not only 1, takes the read-only path.
		if (mode == 0) {
			read();
		} else {
			makeReadonly();
		}
	}

	private void read() {
		Ndef ndef = tag.ndef;
		if (ndef == null) {
			tag.NativeOnNdefMessageReadFailed(callbackProc, "The tag holds no NDEF data");
			return;
		}
		try {
			ndef.connect();
			try {
				NdefMessage message = ndef.getNdefMessage();
				// An empty tag gives a null message; it is reported as size 0 with an empty array
				// rather than as a failure.
				int messageSize = 0;
				InternalRecordNdef[] records = new InternalRecordNdef[0];
				if (message != null) {
					messageSize = message.getByteArrayLength();
					// Passing a zero-length array makes toArray allocate one of the list's size.
					records = NdefMessageParser.parseMessageNdef(message).toArray(records);
				}
				// Cached on the tag before the core is told, so the cache matches what the
				// callback reports.
				tag.cachedRecords = records;
				tag.NativeOnNdefMessageReadComplete(callbackProc, messageSize, records);
			} finally {
				// Closes even when getNdefMessage throws; a failure in close goes to the outer
				// catch.
				ndef.close();
			}
		} catch (Exception e) {
			tag.NativeOnNdefMessageReadFailed(callbackProc, String.valueOf(e));
		}
	}

	private void makeReadonly() {
		try {
			boolean done;
			if (tag.ndef != null) {
				tag.ndef.connect();
				try {
					// makeReadOnly returns false when the tag cannot be locked, which leads to the
					// failed notice below.
					done = tag.ndef.makeReadOnly();
				} finally {
					tag.ndef.close();
				}
			} else if (tag.formatable != null) {
				tag.formatable.connect();
				try {
					// formatReadOnly needs a message; a single TNF_EMPTY record locks the tag with
					// no content.
					tag.formatable.formatReadOnly(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
					done = true;
				} finally {
					tag.formatable.close();
				}
			} else {
				// The tag offers neither NDEF nor formatting, so it reports failure without any
				// I/O.
				done = false;
			}
			if (done) {
				tag.NativeOnNdefTagMakeReadonlyComplete(callbackProc);
			} else {
				tag.NativeOnNdefTagMakeReadonlyFailed(callbackProc, "The tag cannot be made read-only");
			}
		} catch (Exception e) {
			tag.NativeOnNdefTagMakeReadonlyFailed(callbackProc, String.valueOf(e));
		}
	}
}
