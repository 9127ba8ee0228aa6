/*
 * Checks ContentFileStat against a fake media store registered under the "media" authority, which
 * holds one SQLite table per collection. Each test builds a library by kind number, walks it with
 * getFirst and getNext, and reads the current row's fields. The kinds are told apart only by the
 * rows they return, and the fixed ids keep those rows distinct: images 1–3, video 4–5, audio 6–8,
 * files 9 and 11. Setup starts the app before registering the provider, and teardown clears the
 * static activity and ready flag that tests share.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {

    /** The device's media store: a table for each collection, queried with the SQL the caller gives. */
    public static class MediaStoreProvider extends TestProvider {
        /**
         * In-memory database created in onCreate and kept for the provider's life; every query
         * reads it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // All four tables share one column list, so any projection works on any of them.
            String columns = "(_id INTEGER PRIMARY KEY, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, album_id INTEGER, album TEXT, _display_name TEXT, _data TEXT, _size INTEGER)";
            for (String table : new String[] {"images", "video", "audio", "file"})
                db.execSQL("CREATE TABLE " + table + columns);
            // Each row gives table, id, MIME type, bucket id and name, album id and name, and
            // display name; the insert below derives the remaining columns from the id. The file
            // table repeats image 1 and adds id 11 with an empty MIME type.
            Object[][] rows = {
                    {"images", 1, "image/jpeg", 10, "Camera", null, null, "a.jpg"},
                    {"images", 2, "image/jpeg", 10, "Camera", null, null, "b.jpg"},
                    {"images", 3, "image/png", 20, "Screens", null, null, "c.png"},
                    {"video", 4, "video/mp4", 10, "Camera", null, null, "v.mp4"},
                    {"video", 5, "video/mp4", 30, "Clips", null, null, "w.mp4"},
                    {"audio", 6, "audio/mpeg", null, null, 100, "Hits", "s.mp3"},
                    {"audio", 7, "audio/mpeg", null, null, 100, "Hits", "t.mp3"},
                    {"audio", 8, "audio/mpeg", null, null, 200, "Live", "u.mp3"},
                    {"file", 9, "application/pdf", 40, "Download", null, null, "doc.pdf"},
                    {"file", 1, "image/jpeg", 10, "Camera", null, null, "a.jpg"},
                    {"file", 11, "", 40, "Download", null, null, "blob"}};
            for (Object[] row : rows) {
                int id = (Integer) row[1];
                // Derived values: for id 4 this inserts date_added 1004, date_modified 2004, _data
                // "/sdcard/v.mp4" and _size 400, which are the numbers the detail test expects.
                db.execSQL("INSERT INTO " + row[0] + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {id, 1000 + id,
                        2000 + id, row[2], row[3], row[4], row[5], row[6], row[7], "/sdcard/" + row[7], 100 * id});
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String table = path.get(1).equals("file") ? "file" : path.get(1);
            // A fourth segment is an item id, as in .../images/media/3; it replaces whatever
            // selection the caller passed, so only that row comes back.
            if (path.size() == 4) {
                selection = "_id=?";
                args = new String[] {path.get(3)};
            }
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Every open returns a freshly written 640×480 PNG whatever the URI, which gives
                // thumbnail decoding a real image to scale.
                File file = File.createTempFile("picture", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so I/O failures are rewrapped
                // with their message.
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    @Before
    public void startTheApp() throws Exception {
        AppTest.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    /**
     * Walks a library from getFirst until getNext returns null and collects every id; a library
     * with no rows gives an empty list.
     */
    private static List<String> ids(ContentFileStat library) {
        List<String> ids = new ArrayList<>();
        for (String id = library.getFirst(); id != null; id = library.getNext())
            ids.add(id);
        return ids;
    }

    @Test
    public void eachKindListsItsItemsOrTheirGroups() {
        // "grouping" set lists the items themselves; unset, each group once, in group order.
        assertEquals(List.of("1", "2", "3"), ids(ContentFileStat.createContentLibrary(2, "", "", true, null)));
        // Unset grouping on kind 2 gives bucket ids: images 1 and 2 share bucket 10, so 10 appears
        // once, followed by 20 for image 3.
        assertEquals(List.of("10", "20"), ids(ContentFileStat.createContentLibrary(2, "", "", false, null)));
        assertEquals(List.of("4", "5"), ids(ContentFileStat.createContentLibrary(3, "", "", true, null)));
        assertEquals(List.of("6", "7", "8"), ids(ContentFileStat.createContentLibrary(1, "", "", true, null)));
        assertEquals(List.of("100", "200"), ids(ContentFileStat.createContentLibrary(1, "", "", false, null)));
        // Kind 5 merges images and video; grouped, it gives buckets 10, 20 and 30, with 10 listed
        // once although both tables use it.
        assertEquals(List.of("1", "2", "3", "4", "5"), ids(ContentFileStat.createContentLibrary(5, "", "", true, null)));
        assertEquals(List.of("10", "20", "30"), ids(ContentFileStat.createContentLibrary(5, "", "", false, null)));
        // Of the file table's rows 9, 1 and 11, only 9 is listed; the JPEG that is also stored as
        // an image and the row with an empty MIME type are not.
        assertEquals(List.of("9"), ids(ContentFileStat.createContentLibrary(4, "", "", true, null)));
        // A bucket id as the second argument narrows kind 5 to that bucket across both tables:
        // images 1 and 2 and video 4.
        assertEquals(List.of("1", "2", "4"), ids(ContentFileStat.createContentLibrary(5, "10", "", true, null)));
        assertEquals(List.of("3"), ids(ContentFileStat.createContentLibrary(2, "", "3", true, null)));
        // A kind with no collection behind it gives null rather than an empty library.
        assertNull(ContentFileStat.createContentLibrary(7, "", "", true, null));
    }

    @Test
    public void eachItemGivesItsDetailsAndAThumbnail() {
        ContentFileStat video = ContentFileStat.createContentLibrary(3, "", "", true, null);
        // The field getters read the current row, so each one is checked right after the move that
        // selects it.
        assertEquals("4", video.getFirst());
        assertEquals("video/mp4", video.getMime());
        assertEquals("/sdcard/v.mp4", video.getData());
        assertEquals(1004, video.getCreatedDate());
        assertEquals(2004, video.getModifiedDate());
        assertEquals(400, video.getSize());
        assertEquals("5", video.getNext());
        assertEquals("/sdcard/w.mp4", video.getData());
        assertNull(video.getNext());

        ContentFileStat buckets = ContentFileStat.createContentLibrary(2, "", "", false, null);
        buckets.getFirst();
        assertEquals("Camera", buckets.getData());
        assertEquals("20", buckets.getNext());
        // After the move to bucket 20, the group's media id is 3, its only picture c.png.
        assertEquals("the group's thumbnail is its first picture's", 3, buckets.mediaId);

        ContentFileStat picture = ContentFileStat.createContentLibrary(2, "", "3", true, null);
        assertEquals("3", picture.getFirst());
        Bitmap thumbnail = picture.getThumbnail();
        assertNotNull(thumbnail);
        // The fake provider's 640×480 picture comes back with its longer side at 320, so the
        // thumbnail is 320×240.
        assertEquals(320, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));

        // Kind 6 with an id and a collection URI reads that one item: its id is reported as "0",
        // its data is the display name, and no MIME type is given.
        ContentFileStat single = ContentFileStat.createContentLibrary(6, "", "3", true, "content://media/external/images/media");
        assertEquals("0", single.getFirst());
        assertEquals("c.png", single.getData());
        assertEquals(300, single.getSize());
        assertNull(single.getMime());
        assertNull(single.getNext());
        single.close();
    }
}
