package com.e1c.mobile.nfc.ndef;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.e1c.mobile.App;
import com.e1c.mobile.AppTest;
import com.e1c.mobile.Starter;
import com.e1c.mobile.nfc.ndef.records.InternalExternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalMediaRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalTextRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUnknownRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalUriRecordNdef;

import nativecore.Journal;
import nativecore.ShadowNdefTagListener;

import nfc.SimulatedTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NdefTagTest {
    private static final NdefMessage GREETING = new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
            NdefRecord.createUri("https://example.com/a"));

    private App app;

    @Before
    public void startTheAppWithTheCoresHandler() throws Exception {
        Journal.clear();
        ShadowNdefTagListener.tags.clear();
        app = AppTest.start();
        app.setNfcTagHandler(new NdefTagListener(5));
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    private NdefTag discover(SimulatedTag simulated, String action, NdefMessage... messages) {
        app.onNewIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, simulated.discover())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, (Parcelable[]) messages));
        return ShadowNdefTagListener.tags.get(ShadowNdefTagListener.tags.size() - 1);
    }

    /** What the core was told last, once the tag's executor has run every task it was given. */
    private static String lastCall() throws Exception {
        NdefTag.EXECUTOR.submit(() -> { }).get();
        List<String> calls = Journal.calls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void aDiscoveredTagReachesTheCoreWithTheRecordsThatCameWithIt() {
        NdefTag tag = discover(new SimulatedTag(true, GREETING, 64, true), NfcAdapter.ACTION_NDEF_DISCOVERED, GREETING);

        assertTrue(Journal.calls().contains("NdefTagListener.NativeOnNdefTagDiscovered(5, 64, InternalRecordNdef[2])"));
        assertEquals(64, tag.getMaxSize());
        assertEquals("hello", ((InternalTextRecordNdef) tag.cachedRecords[0]).getText());
        assertEquals("https://example.com/a", ((InternalUriRecordNdef) tag.cachedRecords[1]).getUri());
        assertTrue(tag.writeOnTagSupported());
        assertTrue(tag.tagWriteLockSupported());

        NdefTag blank = discover(new SimulatedTag(false, null, 64, true), NfcAdapter.ACTION_TECH_DISCOVERED);
        assertNull(blank.ndef);
        assertEquals(0, blank.cachedRecords.length);
        assertTrue(blank.writeOnTagSupported());
    }

    @Test
    public void readingReportsTheTagsMessageOrTheFailure() throws Exception {
        SimulatedTag simulated = new SimulatedTag(true, GREETING, 64, true);
        NdefTag tag = discover(simulated, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals(0, tag.cachedRecords.length);

        tag.getMessageNdef(77);
        assertEquals("NdefTag.NativeOnNdefMessageReadComplete(77, " + GREETING.getByteArrayLength() + ", InternalRecordNdef[2])", lastCall());
        assertEquals("hello", ((InternalTextRecordNdef) tag.cachedRecords[0]).getText());

        simulated.present = false;
        tag.getMessageNdef(78);
        assertTrue(lastCall().startsWith("NdefTag.NativeOnNdefMessageReadFailed(78, "));
    }

    @Test
    public void writingStoresTheMessageOrReportsTheFailure() throws Exception {
        SimulatedTag simulated = new SimulatedTag(true, null, 64, true);
        NdefTag tag = discover(simulated, NfcAdapter.ACTION_NDEF_DISCOVERED);
        NdefMessageBuilder builder = new NdefMessageBuilder();
        builder.addTextRecord("t", "written", "de");

        tag.writeMessage(80, builder);
        assertEquals("NdefTag.NativeOnNdefMessageWriteComplete(80)", lastCall());
        assertEquals(builder.toNdefMessage(), simulated.message);

        NdefMessageBuilder large = new NdefMessageBuilder();
        large.addMediaRecord("m", "application/octet-stream", new byte[100]);
        tag.writeMessage(81, large);
        assertTrue(lastCall().startsWith("NdefTag.NativeOnNdefMessageWriteFailed(81, "));
        assertEquals(builder.toNdefMessage(), simulated.message);

        SimulatedTag blank = new SimulatedTag(false, null, 64, true);
        discover(blank, NfcAdapter.ACTION_TECH_DISCOVERED).writeMessage(82, builder);
        assertEquals("NdefTag.NativeOnNdefMessageWriteComplete(82)", lastCall());
        assertTrue(blank.formatted);
        assertEquals(builder.toNdefMessage(), blank.message);
    }

    @Test
    public void makingReadOnlyLocksTheTagOrReportsTheFailure() throws Exception {
        SimulatedTag simulated = new SimulatedTag(true, GREETING, 64, true);
        NdefTag tag = discover(simulated, NfcAdapter.ACTION_NDEF_DISCOVERED);

        tag.makeTagReadonly(90);
        assertEquals("NdefTag.NativeOnNdefTagMakeReadonlyComplete(90)", lastCall());
        assertTrue(simulated.readOnly);
        tag.writeMessage(91, new NdefMessageBuilder());
        assertTrue(lastCall().startsWith("NdefTag.NativeOnNdefMessageWriteFailed(91, "));
        assertEquals(GREETING, simulated.message);

        NdefTag fixed = discover(new SimulatedTag(true, GREETING, 64, false), NfcAdapter.ACTION_NDEF_DISCOVERED);
        assertFalse(fixed.tagWriteLockSupported());
        fixed.makeTagReadonly(92);
        assertEquals("NdefTag.NativeOnNdefTagMakeReadonlyFailed(92, The tag cannot be made read-only)", lastCall());

        SimulatedTag blank = new SimulatedTag(false, null, 64, true);
        discover(blank, NfcAdapter.ACTION_TECH_DISCOVERED).makeTagReadonly(93);
        assertEquals("NdefTag.NativeOnNdefTagMakeReadonlyComplete(93)", lastCall());
        assertTrue(blank.formatted && blank.readOnly);
    }

    @Test
    public void aBuiltMessageParsesBackToTheSameRecords() {
        byte[] data = {1, 2, 3};
        NdefMessageBuilder builder = new NdefMessageBuilder();
        builder.addEmptyRecord();
        builder.addExternalRecord("e", "example.com", "kind", data);
        builder.addMediaRecord("m", "text/plain", data);
        builder.addTextRecord("t", "привет", "ru");
        builder.addUriRecord("u", "https://www.example.com/a");
        builder.addUriRecord("v", "urn:epc:id:42");
        builder.addUnknownRecord("x", data);
        NdefMessage message = builder.toNdefMessage();

        List<InternalRecordNdef> records = NdefMessageParser.parseMessageNdef(message);

        assertEquals(0, records.get(0).getTypeCode());
        InternalExternalRecordNdef external = (InternalExternalRecordNdef) records.get(1);
        assertEquals("e:example.com:kind", external.getID() + ":" + external.getDomain() + ":" + external.getRecordType());
        assertArrayEquals(data, external.getData());
        InternalMediaRecordNdef media = (InternalMediaRecordNdef) records.get(2);
        assertEquals("m:text/plain", media.getID() + ":" + media.getMimeType());
        assertArrayEquals(data, media.getData());
        InternalTextRecordNdef text = (InternalTextRecordNdef) records.get(3);
        assertEquals("t:привет:ru", text.getID() + ":" + text.getText() + ":" + text.getLanguageCode());
        assertEquals("https://www.example.com/a", ((InternalUriRecordNdef) records.get(4)).getUri());
        assertArrayEquals("\u0002example.com/a".getBytes(UTF_8), message.getRecords()[4].getPayload());
        assertEquals("urn:epc:id:42", ((InternalUriRecordNdef) records.get(5)).getUri());
        assertEquals(0x1E, message.getRecords()[5].getPayload()[0]);
        assertArrayEquals(data, ((InternalUnknownRecordNdef) records.get(6)).getData());
        assertEquals(1, new NdefMessageBuilder().toNdefMessage().getRecords().length);
    }
}
