/*
 * Checks ExFileProvider in two roles. It turns paths in the app's files, cache and external
 * documents directories into content URIs that it serves itself. It also wraps another provider's
 * URIs so that requests for them are forwarded to that provider. Documents plays that other
 * provider, and the third test checks the manifest settings under which ExFileProvider agrees to
 * start.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExFileProviderTest {

    /** Another app's documents provider, whose URIs the picker hands over. */
    public static class Documents extends ContentProvider {
        /**
         * Body of every file Documents opens, so reads through a wrapped URI can be compared with
         * it.
         */
        static final String CONTENT = "report body";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A single row holding only the display name, which the wrapped-URI test reads at
            // column 0.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"report.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // A new temporary file for each open, so every reader gets the full content from
                // the start.
                File file = File.createTempFile("report", ".pdf");
                Files.write(file.toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting through a wrapped URI must stop at ExFileProvider; reaching this method
            // fails the test.
            throw new AssertionError("a wrapped URI is never deleted");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private App app;
    private ContentResolver resolver;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        resolver = app.getContentResolver();
        // Registers .txt so the file's type can be found; .bin gets no mapping and so falls back
        // to application/octet-stream.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources on the passed stream closes it once it has been read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void filesOfTheAppAreServedUnderTheirDirectoryNames() throws Exception {
        File notes = new File(app.getFilesDir(), "notes/a.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File cached = new File(app.getCacheDir(), "b.bin");
        File exchanged = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "c.txt");

        // The files directory maps to the "files" segment, the cache to "cache" and external
        // Documents to "docs", each followed by the path inside the directory.
        Uri uri = ExFileProvider.toContentUri(app, notes.getPath());
        assertEquals("content://com.e1c.mobile.fileprovider/files/notes/a.txt", uri.toString());
        // The file scheme is recognised in any letter case and stripped, giving the same URI as
        // the bare path.
        assertEquals(uri, ExFileProvider.toContentUri(app, "FILE://" + notes.getPath()));
        assertEquals("content://com.e1c.mobile.fileprovider/cache/b.bin", ExFileProvider.toContentUri(app, cached.getPath()).toString());
        assertEquals("content://com.e1c.mobile.fileprovider/docs/c.txt", ExFileProvider.toContentUri(app, exchanged.getPath()).toString());
        // A URL with another scheme is not served by the provider; it comes back with its scheme
        // in lower case.
        assertEquals("https://example.com/a.txt", ExFileProvider.toContentUri(app, "HTTPS://example.com/a.txt").toString());

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's length: "hello" is 5 bytes.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(uri));
        assertEquals("application/octet-stream", resolver.getType(ExFileProvider.toContentUri(app, cached.getPath())));
        assertEquals("hello", read(resolver.openInputStream(uri)));
        // Mode "wa" appends, so " world" follows the existing text.
        try (OutputStream out = resolver.openOutputStream(uri, "wa")) {
            out.write(" world".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("hello world", read(resolver.openInputStream(uri)));
        // An unknown mode string is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(uri, "x"));

        // Delete reports one row and removes the file itself.
        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(notes.exists());
    }

    @Test
    public void aWrappedUriIsServedByItsOriginalProvider() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "com.example.documents");
        Uri original = Uri.parse("content://com.example.documents/document/42");

        // The wrapped form keeps the original's last segment in the path and the whole original,
        // encoded, in the "o" parameter.
        Uri wrapped = ExFileProvider.wrapExternalUri(original);
        assertEquals("content://com.e1c.mobile.fileprovider/external/42?o=" + Uri.encode(original.toString()), wrapped.toString());
        assertEquals(original, ExFileProvider.unwrapExternalUri(wrapped));
        // unwrapExternalUri gives null both for a URI that belongs to another provider and for the
        // provider's own file URIs.
        assertNull(ExFileProvider.unwrapExternalUri(original));
        assertNull(ExFileProvider.unwrapExternalUri(Uri.parse("content://com.e1c.mobile.fileprovider/files/a.txt")));

        // Type, query and reads all go to Documents through the original URI.
        assertEquals("application/pdf", resolver.getType(wrapped));
        try (Cursor cursor = resolver.query(wrapped, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("report.pdf", cursor.getString(0));
        }
        assertEquals(Documents.CONTENT, read(resolver.openInputStream(wrapped)));
        // Delete on a wrapped URI returns 0 without reaching Documents, whose delete would throw.
        assertEquals(0, resolver.delete(wrapped, null, null));
    }

    @Test
    public void theProviderRefusesToStartExportedOrWithoutUriGrants() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.e1c.mobile.fileprovider";
        info.grantUriPermissions = true;
        info.exported = true;
        // A provider declared as exported is refused with SecurityException.
        assertThrows(SecurityException.class, () -> Robolectric.buildContentProvider(ExFileProvider.class).create(info));

        info.exported = false;
        info.grantUriPermissions = false;
        // A provider that does not grant URI permissions is refused in the same way.
        assertThrows(SecurityException.class, () -> Robolectric.buildContentProvider(ExFileProvider.class).create(info));
    }
}
