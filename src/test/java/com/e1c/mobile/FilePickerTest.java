/*
 * Checks FilePicker's round trip. show starts a system picker for a core request id, the picker's
 * answer is fed back, and each picked file or directory reaches the core followed by a single
 * result code, all recorded in the journal. A pick either takes files, possibly several and of
 * several MIME types, or a directory tree. The shadow package manager holds a picker only after
 * installThePicker has run.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * Document URIs of the kind the system picker returns; the photo's last segment holds an
     * encoded colon.
     */
    private static final Uri PHOTO = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");
    private static final Uri REPORT = Uri.parse("content://com.android.providers.downloads.documents/document/34");

    private App app;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    /** The system's document picker, able to answer both kinds of request. */
    private void installThePicker() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // The filters match what the two kinds of pick ask for: GET_CONTENT with the openable
        // category and any type, and OPEN_DOCUMENT_TREE with only the default category.
        packages.addActivityIfNotPresent(picker);
        for (String action : new String[] {Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT_TREE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_GET_CONTENT)) {
                filter.addCategory(Intent.CATEGORY_OPENABLE);
                filter.addDataType("*/*");
            }
            packages.addIntentFilterForActivity(picker, filter);
        }
    }

    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Takes the next request that FilePicker started for a result and delivers the given
        // answer to the app, as the system would when the picker returns.
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(request.intent, resultCode, data);
        return request;
    }

    private static List<String> pickerCalls() {
        // Only FilePicker's calls to the core, in the order they were made.
        return Journal.calls().stream().filter(call -> call.startsWith("FilePicker.")).collect(Collectors.toList());
    }

    private static String wrapped(Uri uri) {
        // Expected form of a picked URI once the file provider wraps it: the last segment in the
        // path and the full original in "o".
        return "content://com.e1c.mobile.fileprovider/external/" + Uri.encode(uri.getLastPathSegment()) + "?o=" + Uri.encode(uri.toString());
    }

    @Test
    public void eachPickReachesTheCoreAndThenItsResultOnce() throws Exception {
        installThePicker();
        // The MIME list is split on ';' into the picker's extra, and the true flag allows several
        // items to be picked.
        FilePicker.show(31, "image/*;application/pdf", true, 0);
        // A multiple pick answers with ClipData, and each item becomes its own NativeAddPickedFile
        // call.
        ClipData clip = ClipData.newRawUri("picked", PHOTO);
        clip.addItem(new ClipData.Item(REPORT));
        Intent picked = new Intent();
        picked.setClipData(clip);
        ShadowActivity.IntentForResult request = answer(Activity.RESULT_OK, picked);
        // File picks use request code 7000 and directory picks use 8000.
        assertEquals(7000, request.requestCode);
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        FilePicker.show(32, "", false, 0);
        // A single pick answers with data rather than a clip.
        answer(Activity.RESULT_OK, new Intent().setData(REPORT));

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        // A last argument of 1 asks for a directory tree; the tree URI reaches the core unwrapped,
        // through NativeSetPickedDirectory.
        FilePicker.show(33, "", false, 1);
        assertEquals(8000, answer(Activity.RESULT_OK, new Intent().setData(tree)).requestCode);

        // Each request ends with exactly one NativeOnResult, with 0 after its picks.
        assertEquals(List.of(
                "FilePicker.NativeAddPickedFile(31, " + wrapped(PHOTO) + ")",
                "FilePicker.NativeAddPickedFile(31, " + wrapped(REPORT) + ")",
                "FilePicker.NativeOnResult(31, 0)",
                "FilePicker.NativeAddPickedFile(32, " + wrapped(REPORT) + ")",
                "FilePicker.NativeOnResult(32, 0)",
                "FilePicker.NativeSetPickedDirectory(33, " + tree + ")",
                "FilePicker.NativeOnResult(33, 0)"), pickerCalls());
    }

    @Test
    public void aCancelledPickAnUnknownParameterOrNoPickerReportFailure() throws Exception {
        // No picker is installed yet, so nothing can answer and the request fails at once with
        // result 1.
        FilePicker.show(40, "", false, 0);

        installThePicker();
        FilePicker.show(41, "", true, 0);
        // A cancelled answer reports 1 and no files.
        answer(Activity.RESULT_CANCELED, null);
        // The unrecognised last argument 7 fails with 1 without starting a picker.
        FilePicker.show(42, "", false, 7);

        assertEquals(List.of("FilePicker.NativeOnResult(40, 1)", "FilePicker.NativeOnResult(41, 1)",
                "FilePicker.NativeOnResult(42, 1)"), pickerCalls());
        // Only request 41 started a picker, and answer already consumed it.
        assertTrue(shadowOf(app).getNextStartedActivityForResult() == null);
    }
}
