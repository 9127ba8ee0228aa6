package nfctasks;

import android.nfc.NdefMessage;

import com.e1c.mobile.nfc.ndef.NdefTag;

/**
 * Runs on NdefTag's executor: writes the message to an NDEF tag, or formats a formatable tag with it; the outcome
 * goes to the core's callback.
 */
public class NdefWriteTask implements Runnable {
	private final NdefTag tag;
	private final NdefMessage message;
	private final long callbackProc;

	public NdefWriteTask(NdefTag tag, NdefMessage message, long callbackProc) {
		this.tag = tag;
		this.message = message;
		this.callbackProc = callbackProc;
	}

	@Override
	public void run() {
		try {
			// An NDEF tag is written in place; a tag that is only formatable gets the message
			// while being formatted; any other tag fails without a connection.
			if (tag.ndef != null) {
				tag.ndef.connect();
				try {
					tag.ndef.writeNdefMessage(message);
				} finally {
					// Closing in finally frees the tag even when the write throws; the exception
					// still reaches the catch, which reports it.
					tag.ndef.close();
				}
			} else if (tag.formatable != null) {
				tag.formatable.connect();
				try {
					tag.formatable.format(message);
				} finally {
					tag.formatable.close();
				}
			} else {
				tag.NativeOnNdefMessageWriteFailed(callbackProc, "The tag is not writable");
				// Returning here keeps the completion callback from following the failure.
				return;
			}
			tag.NativeOnNdefMessageWriteComplete(callbackProc);
		} catch (Exception e) {
			tag.NativeOnNdefMessageWriteFailed(callbackProc, String.valueOf(e));
		}
	}
}
