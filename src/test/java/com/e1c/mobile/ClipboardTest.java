/*
 * Tests that Clipboard puts each kind of value on the system clipboard and reads it back, and
 * which of six type codes it then reports. Dates and numbers are stored as content URIs with their
 * own MIME type next to a display text. Clips put there by other apps, plain HTML or a URI list,
 * are read as well. Other tests check the sensitive flag and that the change listener calls the
 * core once for each change while it is set.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private ClipboardManager clipboard;

    @Before
    public void startTheApp() throws Exception {
        // The clipboard manager is kept to put clips in from outside and to inspect what Clipboard
        // wrote.
        clipboard = (ClipboardManager) AppTest.start().getSystemService(Context.CLIPBOARD_SERVICE);
        // The journal is cleared so the listener test counts only its own core calls.
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    private static boolean[] types() {
        // Asks Clipboard about type codes 0 to 5 in turn.
        boolean[] has = new boolean[6];
        for (int type = 0; type < has.length; type++)
            has[type] = Clipboard.hasType(type);
        return has;
    }

    private static String types(boolean[] has) {
        // Writes the codes that are present as one string of digits, so a date clip reporting
        // codes 0 and 1 gives "01".
        StringBuilder codes = new StringBuilder();
        for (int type = 0; type < has.length; type++)
            if (has[type])
                codes.append(type);
        return codes.toString();
    }

    @Test
    public void eachKindOfClipIsSetAndReadBackWithTheTypesItHolds() {
        Clipboard.setPlainText("plain", false);
        assertEquals("plain", Clipboard.getPlainText());
        assertEquals("0", types(types()));

        // The raw value is kept in a content URI with the date MIME type, and the display text
        // 31.01.2024 becomes the plain text.
        Clipboard.setDate("20240131120000", "31.01.2024", false);
        assertEquals("20240131120000", Clipboard.getDate());
        assertEquals("31.01.2024", Clipboard.getPlainText());
        assertEquals("content://com.e1c.mobile/date/20240131120000", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("com.e1c.mobile/date", clipboard.getPrimaryClipDescription().getMimeType(0));
        assertEquals("01", types(types()));
        // A date clip has no number in it.
        assertNull(Clipboard.getNumeric());

        Clipboard.setNumeric("3.14", "3,14", false);
        assertEquals("3.14", Clipboard.getNumeric());
        // The numeric value keeps its dot form 3.14 in the URI while the display text uses a
        // comma.
        assertEquals("content://com.e1c.mobile/numeric/3.14", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals("02", types(types()));

        Clipboard.setRTF("{\\rtf1 hi}", false);
        assertEquals("{\\rtf1 hi}", Clipboard.getRTF());
        // An RTF clip reports only code 0.
        assertEquals("0", types(types()));

        Clipboard.setHtmlText("<b>bold</b>", "bold", false);
        assertEquals("<b>bold</b>", Clipboard.getHtml());
        assertEquals("bold", Clipboard.getPlainText());
        assertEquals("05", types(types()));

        clipboard.setPrimaryClip(new ClipData("html", new String[] {ClipDescription.MIMETYPE_TEXT_HTML},
                new ClipData.Item("text of another type", "<i>only html</i>")));
        // When a foreign clip carries HTML, the plain text comes from the HTML with its tags
        // removed, not from the item's own text.
        assertEquals("only html", Clipboard.getPlainText());
        assertEquals("05", types(types()));

        ClipData files = new ClipData("files", new String[] {ClipDescription.MIMETYPE_TEXT_URILIST},
                new ClipData.Item(Uri.parse("content://docs/1")));
        files.addItem(new ClipData.Item("content://docs/2"));
        clipboard.setPrimaryClip(files);
        // Every URI in the list is joined with a semicolon, and such a clip has code 4 alone and
        // no plain text.
        assertEquals("content://docs/1;content://docs/2", Clipboard.getFiles());
        assertEquals("4", types(types()));
        assertNull(Clipboard.getPlainText());
    }

    @Test
    public void aSensitiveClipIsMarkedSo() {
        Clipboard.setPlainText("1234", true);
        // A sensitive clip carries the standard is-sensitive flag in its description extras.
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        Clipboard.setPlainText("hello", false);
        // A clip that is not sensitive gets no extras at all.
        assertNull(clipboard.getPrimaryClipDescription().getExtras());
    }

    @Test
    public void theChangeListenerTellsTheCoreOfEachChangeWhileItIsSet() {
        Clipboard.setClipboardListener(true);
        // Setting the listener twice must not register it twice, so the one change from another
        // app gives exactly one core call.
        Clipboard.setClipboardListener(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("other app", "copied"));
        assertEquals(1, Journal.calls().stream().filter("Clipboard.NativeOnClipboardChange()"::equals).count());

        Clipboard.setClipboardListener(false);
        // After the listener is removed, even a clip set through Clipboard causes no further call
        // and the listener field is null.
        Clipboard.setPlainText("again", false);
        assertEquals(1, Journal.calls().stream().filter("Clipboard.NativeOnClipboardChange()"::equals).count());
        assertFalse(Clipboard.listener != null);
    }
}
