package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import com.e1c.mobile.NfcTagHandler;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's NFC tag handler, set on the activity with App.setNfcTagHandler: each discovered tag reaches the core
 * as an NdefTag, with the records of the messages that came with it.
 */
public class NdefTagListener implements NfcTagHandler {
	/**
	 * Native value handed back unchanged with each tag.
	 */
	public final long callbackProc;

	public NdefTagListener(long callbackProc) {
		this.callbackProc = callbackProc;
	}

	public native void NativeOnNdefTagDiscovered(long callbackProc, NdefTag tag);

	@Override
	public void handleTag(Tag tag, Parcelable[] messages) {
		NdefTag ndefTag = new NdefTag();
		ndefTag.ndef = Ndef.get(tag);
		ndefTag.formatable = NdefFormatable.get(tag);
		if (ndefTag.ndef != null) {
			// Set only for tags that support NDEF.
			ndefTag.maxSize = ndefTag.ndef.getMaxSize();
		}
		List<InternalRecordNdef> records = new ArrayList<>();
		// Null messages send the tag with an empty record array.
		if (messages != null) {
			for (Parcelable message : messages) {
				// Every element must be an NdefMessage; any other type throws ClassCastException.
				records.addAll(NdefMessageParser.parseMessageNdef((NdefMessage) message));
			}
		}
		ndefTag.cachedRecords = records.toArray(new InternalRecordNdef[0]);
		NativeOnNdefTagDiscovered(callbackProc, ndefTag);
	}
}
