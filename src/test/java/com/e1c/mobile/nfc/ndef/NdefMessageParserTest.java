/*
 * Robolectric tests of NdefMessageParser, which turns Android NDEF records into the app's record
 * classes, each identified by a type code. Records are built with the platform's NdefRecord
 * factories or from raw TNF, type and payload values. The tests parse whole messages or single
 * records and check the resulting class, type code, ID and decoded fields. Records the parser
 * cannot read come back as unknown records that keep their ID and raw payload, and the rest of the
 * message is still parsed.
 */
package com.e1c.mobile.nfc.ndef;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NdefMessageParserTest {

    /**
     * One shared ID, so that each parsed record's getID can be checked against "id1".
     */
    private static final byte[] ID = "id1".getBytes(US_ASCII);

    @Test
    public void parsesEachRecordKind() throws Exception {
        byte[] data = {1, 2, 3};
        NdefRecord uri = NdefRecord.createUri("https://www.example.com/a");
        NdefMessage message = new NdefMessage(new NdefRecord[] {
                new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null),
                new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "HTTP://example.com/x".getBytes(US_ASCII), ID, null),
                NdefRecord.createExternal("example.com", "kind", data),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "Text/Plain; charset=utf-8".getBytes(US_ASCII), ID, data),
                NdefRecord.createTextRecord("en", "hello"),
                uri,
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, ID,
                        new NdefMessage(NdefRecord.createTextRecord("en", "title"), NdefRecord.createUri("tel:123")).toByteArray()),
                new NdefRecord(NdefRecord.TNF_UNKNOWN, null, ID, data) });

        // Parsing keeps message order and gives one result per record, the empty record included.
        List<InternalRecordNdef> records = NdefMessageParser.parseMessageNdef(message);

        int[] codes = new int[records.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = records.get(i).getTypeCode();
        // Absolute URIs, well-known URI records and smart posters all come back as URI records
        // with code 5. The empty record is 0, external 1, media 2, text 3 and unknown 4.
        assertArrayEquals(new int[] {0, 5, 1, 2, 3, 5, 5, 4}, codes);
        // The upper-case scheme of the absolute URI is read back in lower case.
        assertEquals("http://example.com/x", ((InternalUriRecordNdef) records.get(1)).getUri());
        assertEquals("id1", records.get(1).getID());
        InternalExternalRecordNdef external = (InternalExternalRecordNdef) records.get(2);
        assertEquals("example.com", external.domain);
        assertEquals("kind", external.recordType);
        assertArrayEquals(data, external.data);
        InternalMediaRecordNdef media = (InternalMediaRecordNdef) records.get(3);
        // The MIME type is lowered and its charset parameter dropped.
        assertEquals("text/plain", media.mimeType);
        assertArrayEquals(data, media.data);
        InternalTextRecordNdef text = (InternalTextRecordNdef) records.get(4);
        assertEquals("hello", text.getText());
        assertEquals("en", text.getLanguageCode());
        assertEquals("https://www.example.com/a", ((InternalUriRecordNdef) records.get(5)).getUri());
        // For the smart poster only its inner URI record is kept; the title text is not part of
        // the result.
        assertEquals("tel:123", ((InternalUriRecordNdef) records.get(6)).getUri());
        assertArrayEquals(data, ((InternalUnknownRecordNdef) records.get(7)).data);
    }

    @Test
    public void readsEveryUriPrefixCode() {
        // Each prefix code is used as the first payload byte followed by 'x', and the parser must
        // expand it to that table entry plus 'x'.
        for (int code = 0; code < NdefMessageBuilder.URI_PREFIXES.length; code++) {
            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null,
                    new byte[] {(byte) code, 'x'});
            assertEquals(NdefMessageBuilder.URI_PREFIXES[code] + "x",
                    ((InternalUriRecordNdef) NdefMessageParser.parseRecord(record)).getUri());
        }
        // The table covers codes 0 through 0x23.
        assertEquals(36, NdefMessageBuilder.URI_PREFIXES.length);
        assertEquals("urn:nfc:", NdefMessageBuilder.URI_PREFIXES[0x23]);
    }

    @Test
    public void readsUtf16TextAfterTheLanguageCode() {
        byte[] text = "привет".getBytes(UTF_16BE);
        byte[] payload = new byte[3 + text.length];
        // The status byte is 0x80 | 2: the top bit selects UTF-16, and the low bits give the
        // length of the two-byte language code that comes before the big-endian text.
        payload[0] = (byte) 0x82;
        payload[1] = 'r';
        payload[2] = 'u';
        System.arraycopy(text, 0, payload, 3, text.length);

        InternalTextRecordNdef record = (InternalTextRecordNdef) NdefMessageParser.parseRecord(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload));

        assertEquals("ru", record.getLanguageCode());
        assertEquals("привет", record.getText());
    }

    @Test
    public void turnsUnreadableRecordsIntoUnknownOnes() {
        // 0x40 is past the last prefix code, 0x23, so no URI can be built from it.
        byte[] badPrefix = {0x40, 'x'};
        // Each record fails in a different way: a URI prefix out of range, an external type with
        // no ':' before a type name, a smart poster with no URI record, and a well-known type the
        // parser does not handle.
        NdefMessage message = new NdefMessage(new NdefRecord[] {
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, ID, badPrefix),
                new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "nodomain".getBytes(US_ASCII), ID, null),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, ID,
                        new NdefMessage(NdefRecord.createTextRecord("en", "only text")).toByteArray()),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Zz".getBytes(US_ASCII), ID, null) });

        List<InternalRecordNdef> records = NdefMessageParser.parseMessageNdef(message);

        for (InternalRecordNdef record : records) {
            // Every unreadable record becomes an unknown record with code 4 that still carries its
            // ID.
            assertEquals(4, record.getTypeCode());
            assertEquals("id1", record.getID());
        }
        assertArrayEquals(badPrefix, ((InternalUnknownRecordNdef) records.get(0)).data);
        // An Android application record, which is an external-type record, is read as a
        // vnd.android.nfc ext URI naming the package.
        assertEquals("vnd.android.nfc://ext/com.example.app", ((InternalUriRecordNdef) NdefMessageParser
                .parseRecord(NdefRecord.createApplicationRecord("com.example.app"))).getUri());
    }
}
