/*
 * Collects NdefRecords in call order, each add method encoding its own type field and payload, and
 * toNdefMessage wraps the list in one NdefMessage. A null record id gives a record without an id.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The message the core builds record by record, one kind of record per record class of the parser.
 */
public class NdefMessageBuilder {

	/*
	 * URI identifier codes of the NFC Forum URI record type, 0x00 to 0x23; the code is the index
	 */
	public static final String[] URI_PREFIXES = {
			"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
			"ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
			"dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
			"btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
			"urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:" };

	private final List<NdefRecord> records = new ArrayList<>();

	public void addEmptyRecord() {
		records.add(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
	}

	public void addExternalRecord(String recordId, String domain, String recordType, byte[] data) {
		// The external type is the domain and type joined by a colon, in UTF-8.
		records.add(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, (domain + ":" + recordType).getBytes(StandardCharsets.UTF_8),
				bytes(recordId), data));
	}

	public void addMediaRecord(String recordId, String mimeType, byte[] data) {
		records.add(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(StandardCharsets.US_ASCII), bytes(recordId), data));
	}

	public void addTextRecord(String recordId, String text, String languageCode) {
		byte[] language = languageCode.getBytes(StandardCharsets.US_ASCII);
		byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
		// The text payload is one status byte holding only the language code's length, so its top
		// bit is clear and the text is marked UTF-8, then the code, then the text. "en" and "Hi"
		// give 2, e, n, H, i.
		byte[] payload = new byte[1 + language.length + textBytes.length];
		payload[0] = (byte) language.length;
		System.arraycopy(language, 0, payload, 1, language.length);
		System.arraycopy(textBytes, 0, payload, 1 + language.length, textBytes.length);
		records.add(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, bytes(recordId), payload));
	}

	public void addUriRecord(String recordId, String uri) {
		int code = 0;
		// The longest prefix the URI starts with wins, and code 0 (no prefix) stays when none
		// match. "tel:123" gets code 5 and stores only "123" after the code byte.
		for (int i = 1; i < URI_PREFIXES.length; i++) {
			if (uri.startsWith(URI_PREFIXES[i]) && URI_PREFIXES[i].length() > URI_PREFIXES[code].length()) {
				code = i;
			}
		}
		byte[] rest = uri.substring(URI_PREFIXES[code].length()).getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[1 + rest.length];
		payload[0] = (byte) code;
		System.arraycopy(rest, 0, payload, 1, rest.length);
		records.add(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, bytes(recordId), payload));
	}

	public void addUnknownRecord(String recordId, byte[] data) {
		// Unknown records carry no type, only the id and the data.
		records.add(new NdefRecord(NdefRecord.TNF_UNKNOWN, null, bytes(recordId), data));
	}

	/** A message holds at least one record: with none added, it holds one empty record. */
	public NdefMessage toNdefMessage() {
		if (records.isEmpty()) {
			// The empty record stays in the list, so records added afterwards come after it in
			// later messages.
			addEmptyRecord();
		}
		return new NdefMessage(records.toArray(new NdefRecord[0]));
	}

	private static byte[] bytes(String recordId) {
		return recordId == null ? null : recordId.getBytes(StandardCharsets.UTF_8);
	}
}
