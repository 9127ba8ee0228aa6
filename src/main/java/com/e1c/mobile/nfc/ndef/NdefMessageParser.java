/*
 * Converts an Android NDEF message into a list of InternalRecordNdef subclasses, one per record
 * and in the same order. parseRecord picks a subclass from the record's TNF and, for well-known
 * records, from its type bytes. It decodes text, URI, smart poster, MIME and external payloads
 * into plain fields. getRecordId supplies the id string for every subclass except the empty
 * record. Records that cannot be mapped keep their raw payload in an InternalUnknownRecordNdef.
 */
package com.e1c.mobile.nfc.ndef;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NdefMessageParser {

	/**
	 * A RuntimeException thrown while parsing one record is caught here, so a malformed record
	 * becomes an unknown record with its payload and id instead of failing the whole message.
	 * Callers of parseRecord directly get no such protection.
	 */
	public static List<InternalRecordNdef> parseMessageNdef(NdefMessage messageNdef) {
		NdefRecord[] records = messageNdef.getRecords();
		List<InternalRecordNdef> result = new ArrayList<>(records.length);
		
		for (NdefRecord record : records) {
			try {
				result.add(parseRecord(record));
			} catch (RuntimeException e) {
				e.printStackTrace();
				String id = getRecordId(record);
				result.add(new InternalUnknownRecordNdef(record.getPayload(), id));
			}
		}
		return result;
	}

	/**
	 * Can throw for malformed well-known records, such as a text payload shorter than its status
	 * byte says, or a URI prefix code outside 0 to 35.
	 */
	public static InternalRecordNdef parseRecord(NdefRecord record) {
		InternalRecordNdef recordNdef;

		short tnf = record.getTnf();
		switch (tnf) {
		case NdefRecord.TNF_EMPTY:
			recordNdef = new InternalEmptyRecordNdef();
			break;
		case NdefRecord.TNF_ABSOLUTE_URI: {
			String recordId = getRecordId(record);
			Uri uri = Uri.parse(new String(record.getType(), StandardCharsets.UTF_8));
			recordNdef = new InternalUriRecordNdef(recordId, uri.normalizeScheme().toString());
		}
			break;
		case NdefRecord.TNF_EXTERNAL_TYPE: {
			String recordId = getRecordId(record);
			if (Arrays.equals(record.getType(), NdefRecord.RTD_ANDROID_APP)) {
				String packageName = new String(record.getPayload(), StandardCharsets.UTF_8);
				recordNdef = new InternalUriRecordNdef(recordId, "vnd.android.nfc://ext/" + packageName);
			} else {
				String typeString = new String(record.getType(), StandardCharsets.UTF_8);
				int index = typeString.indexOf(':');
				// The type must contain a colon with at least one character after it, split at the
				// first colon: "example.com:tag" gives domain "example.com" and type "tag".
				// "example.com:" or a type with no colon falls back to unknown.
				if (index != -1 && index != typeString.length() - 1) {
					String domain = typeString.substring(0, index);
					String type = typeString.substring(index + 1);
					recordNdef = new InternalExternalRecordNdef(recordId, domain, type, record.getPayload());
				} else {
					recordNdef = new InternalUnknownRecordNdef(record.getPayload(), recordId);
				}

			}
		}
			break;
		case NdefRecord.TNF_MIME_MEDIA: {
			String recordId = getRecordId(record);
			// The type is read as ASCII, trimmed and lowercased with Locale.ROOT, and parameters
			// after the first ';' are dropped: "Text/Plain;charset=utf-8" becomes "text/plain".
			String mediaType = new String(record.getType(), StandardCharsets.US_ASCII).trim().toLowerCase(Locale.ROOT);
			int index = mediaType.indexOf(';');
			String mimeType;
			if (index != -1) {
				mimeType = mediaType.substring(0, index);
			} else {
				mimeType = mediaType;
			}
			recordNdef = new InternalMediaRecordNdef(recordId, mimeType, record.getPayload());
		}
			break;
		case NdefRecord.TNF_WELL_KNOWN: {
			byte[] type = record.getType();
			if (Arrays.equals(type, NdefRecord.RTD_TEXT)) {
				String recordId = getRecordId(record);
				byte[] payload = record.getPayload();
				// The status byte's low six bits give the language code length and bit 7 selects
				// UTF-16. For example, payload 0x02 'e' 'n' 'H' 'i' gives language "en" and text
				// "Hi" in UTF-8.
				byte languageCodeLength = (byte) (payload[0] & 0x3F);
				byte[] languageCodeBytes = new byte[languageCodeLength];
				System.arraycopy(payload, 1, languageCodeBytes, 0, languageCodeBytes.length);
				byte[] textBytes = new byte[payload.length - 1 - languageCodeLength];
				System.arraycopy(payload, languageCodeLength + 1, textBytes, 0, textBytes.length);
				String languageCode, text;
				languageCode = new String(languageCodeBytes, StandardCharsets.US_ASCII);
				// Java's UTF_16 charset honours a byte-order mark and assumes big-endian without
				// one.
				text = new String(textBytes, (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
				recordNdef = new InternalTextRecordNdef(recordId, text, languageCode);
			} else if (Arrays.equals(type, NdefRecord.RTD_URI)) {
				String recordId = getRecordId(record);
				byte[] payload = record.getPayload();
				StringBuilder result = new StringBuilder();
				byte prefixCode = payload[0];
				// Java bytes are signed, so prefix bytes of 0x80 and above are negative and
				// rejected along with 36 and higher. Code 3, for instance, prepends
				// URI_PREFIXES[3] to the UTF-8 remainder.
				if (prefixCode >= 0 && prefixCode < 36) {
					String prefix = NdefMessageBuilder.URI_PREFIXES[prefixCode];
					result.append(prefix);
					byte[] urlBytes = Arrays.copyOfRange(payload, 1, payload.length);
					String url = new String(urlBytes, StandardCharsets.UTF_8);
					result.append(url);
					recordNdef = new InternalUriRecordNdef(recordId, result.toString());
				} else {
					throw new IllegalArgumentException();
				}
			} else if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
				byte[] payload = record.getPayload();
				try {
					// A smart poster's payload is itself an NDEF message, parsed recursively until
					// the first record that maps to a URI. That URI record is returned with the
					// inner record's id, not the poster's.
					NdefMessage message = new NdefMessage(payload);
					InternalRecordNdef firstRecord = null;
					NdefRecord[] records = message.getRecords();
					for (int i = 0, len = records.length; i < len; i++) {
						firstRecord = parseRecord(records[i]);
						if (firstRecord instanceof InternalUriRecordNdef) {
							break;
						}
					}
					if (firstRecord instanceof InternalUriRecordNdef) {
						recordNdef = firstRecord;
					} else {
						// No inner record yields a URI, so the whole poster is kept as unknown
						// with the outer payload and id.
						String recordId = getRecordId(record);
						recordNdef = new InternalUnknownRecordNdef(record.getPayload(), recordId);
					}
				} catch (FormatException e) {
					e.printStackTrace();
					String recordId = getRecordId(record);
					recordNdef = new InternalUnknownRecordNdef(record.getPayload(), recordId);
				}
			} else {
				String recordId = getRecordId(record);
				recordNdef = new InternalUnknownRecordNdef(record.getPayload(), recordId);
			}
		}
			break;
		// TNF_UNKNOWN, TNF_UNCHANGED and any TNF value not handled above all keep the raw payload
		// as unknown.
		case NdefRecord.TNF_UNKNOWN:
			// fall-through
		case NdefRecord.TNF_UNCHANGED:
			// fall-through
		default: {
			String recordId = getRecordId(record);
			recordNdef = new InternalUnknownRecordNdef(record.getPayload(), recordId);
		}
		}
		return recordNdef;
	}

	/**
	 * Decodes the id bytes as UTF-8 and returns "" if reading or decoding throws.
	 */
	public static String getRecordId(NdefRecord record) {
		String recordId;
		try {
			recordId = new String(record.getId(), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			recordId = "";
		}
		return recordId;
	}

}
