/*
 * Tests that ContactManagerImpl.readContact turns each data row of a contact into calls to the
 * core. The nested provider is registered under the contacts authority; it answers queries with
 * the rows of the asked contact and opens the display photo of contact 7. The test reads contact 7
 * and compares the journal calls, without their class prefix, in the order the rows come, so any
 * change in row handling or order shows up here.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds;

import nativecore.Journal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerImplTest {

    /** The contacts provider of the device: the data rows of two contacts, and contact 7's display photo. */
    public static class Contacts extends TestProvider {
        /**
         * Five bytes, so the photo call is expected to show byte[5].
         */
        static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Rows are only looked up by contact id, so any other selection fails the test.
            assertEquals("contact_id=?", selection);
            MatrixCursor rows = new MatrixCursor(new String[] {"contact_id", "raw_contact_id", "mimetype",
                    "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10"});
            // Each row lists contact, raw contact, MIME type and data1 onwards; shorter rows are
            // padded with nulls to all 13 columns below.
            Object[][] data = {
                    {7, 70, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0100", 2, null},
                    {7, 70, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "123", 0, "Dacha"},
                    {7, 70, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-05-17", 3, null},
                    {7, 70, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "--06-01", 1, null},
                    {7, 70, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anna@home.test", 3, null},
                    {7, 70, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anna@else.test", 0, "Other"},
                    {7, 70, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "anna@club.test", 0, "Club"},
                    {7, 70, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Anna B", "Anna", "Berg", "Dr", "M", "Jr", "A", "E", "B"},
                    {7, 70, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "likes tea"},
                    {7, 70, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", 1, null, "Engineer", "R&D"},
                    {7, 70, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Anya"},
                    {7, 70, CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                    {7, 70, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St, Springfield", 1, null, "1 Main St", null, null, "Springfield", "IL", "62701", "US"},
                    {7, 70, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "Cabin 4", 3, null, "Cabin 4", null, null, "Lakeside"},
                    {7, 70, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "Boris", 5, null},
                    {7, 70, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "anna.b", 1, null, null, "3", null},
                    {7, 70, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "anna@chat", 0, "Chat", null, "-1", "Matrix"},
                    {8, 80, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "999", 2, null}};
            for (Object[] row : data) {
                // Only rows whose contact id equals the first selection argument are returned, so
                // contact 8's phone never reaches the calls for contact 7.
                if (String.valueOf(row[0]).equals(args[0])) {
                    Object[] full = new Object[13];
                    System.arraycopy(row, 0, full, 0, row.length);
                    rows.addRow(full);
                }
            }
            return rows;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            // Only contact 7's display photo URI is expected here.
            assertEquals("content://com.android.contacts/contacts/7/display_photo", uri.toString());
            try {
                // The photo bytes go into a temporary file so a real read-only descriptor of their
                // length can be returned.
                File file = File.createTempFile("photo", ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(PHOTO);
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, PHOTO.length);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    @Test
    public void eachDataRowOfAContactReachesTheCoreThroughTheSetterOfItsKind() throws Exception {
        AppTest.start();
        // The provider is bound to the contacts authority so the reader's queries and photo open
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Journal.clear();

        ContactManagerImpl.readContact(7);

        // The common class prefix is cut so the expected list holds only method names and
        // arguments.
        List<String> calls = Journal.calls().stream().map(call -> call.substring("ContactManagerImpl.".length()))
                .collect(Collectors.toList());
        // Dates are milliseconds at UTC midnight: 1990-05-17 is 7441 days after 1970-01-01, giving
        // 642902400000, and the yearless --06-01 is put in 1970, 151 days in, giving 13046400000.
        // A custom email labelled Other is passed like a standard one, while the label Club uses
        // the custom setter.
        assertEquals(List.of(
                "setPhone(2, +1 555 0100, 7)",
                "setCustomPhone(7, Dacha, 123)",
                "setBirthday(7, 642902400000)",
                "addEvent(7, Anniversary, 13046400000)",
                "setEmail(14, anna@home.test, 7)",
                "setEmail(14, anna@else.test, 7)",
                "setCustomEmail(7, Club, anna@club.test)",
                "setGivenName(7, Anna)",
                "setMiddleName(7, M)",
                "setFamilyName(7, Berg)",
                "setPhoneticGivenName(7, A)",
                "setPhoneticMiddleName(7, E)",
                "setPhoneticFamilyName(7, B)",
                "setNameSuffix(7, Jr)",
                "setNamePrefix(7, Dr)",
                "setNote(7, likes tea)",
                "setCompany(7, Acme)",
                "setDepartment(7, R&D)",
                "setJobTitle(7, Engineer)",
                "setNickname(7, Anya)",
                "setPhoto(7, byte[5])",
                "setAddress(0, 1 Main St, Springfield, 7)"), calls.subList(0, 22));
        // The Address text holds more fields than the test pins, so only its known parts are
        // checked.
        assertTrue(calls.get(22).startsWith("setPostalAddress(7, 0, Address[addressLines=[],feature=null,admin=IL,"));
        assertTrue(calls.get(22).contains("locality=Springfield,thoroughfare=1 Main St,"));
        assertTrue(calls.get(22).contains("postalCode=62701,countryCode=null,countryName=US,"));
        // An address of type 3 goes through the typed setter with its type kept as the last
        // argument, and then as a postal address of kind 14.
        assertEquals("setAddressOfType(7, Cabin 4, 14, 3)", calls.get(23));
        assertTrue(calls.get(24).startsWith("setPostalAddress(7, 14, Address["));
        // An IM row with protocol 3 maps to Skype, and one with protocol -1 uses its custom
        // protocol name.
        assertEquals(List.of(
                "setRelation(4, Boris, 7)",
                "setIm(7, 0, Skype, anna.b)",
                "setCustomIm(7, Chat, Matrix, anna@chat)"), calls.subList(25, calls.size()));
    }
}
