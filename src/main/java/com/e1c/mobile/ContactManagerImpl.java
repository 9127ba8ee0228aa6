package com.e1c.mobile;

import android.database.Cursor;
import android.location.Address;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

/**
 * Reads a contact's data rows for the core: each row goes to a ContactRecordHandler of the kind its MIME type
 * names, which hands the fields to the core through the setters below.
 *
 * The type tables give, at each of the core's slots, the Android type stored there (-1 where a kind has no such
 * slot). Slot 14 is "other" for every kind; the address table keeps key 7 (phone's "other") there, which an
 * address type with no slot of its own is looked up as.
 */
public final class ContactManagerImpl {
	/**
	 * Slot to Android phone type. Example: TYPE_OTHER (7) sits in slot 14, so findTypeIndex(7,
	 * label, phoneTypes) returns 14; TYPE_WORK (3) sits in slot 1.
	 */
	public static final int[] phoneTypes = { 1, 3, 2, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 7, 16, 17, 18, 19, 20 };
	/**
	 * Android email types: home 1, work 2, mobile 4, and other 3 in slot 14.
	 */
	public static final int[] emailTypes = { 1, 2, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3 };
	public static final int[] addressTypes = { 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 7 };
	public static final int[] postalTypes = { 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3 };
	public static final int[] imTypes = { 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3 };
	/**
	 * Slot i holds relation type i+1. There is no slot 14, so an unlisted type returns -111.
	 */
	public static final int[] relationTypes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

	/**
	 * Layouts of event dates; "--MM-dd" is a date without a year.
	 */
	public static final String[] datePatterns = { "yyyy-MM-dd", "--MM-dd", "yyyyMMdd", "dd.MM.yyyy" };
	public static final String[] eventTypeNames = { "Anniversary", "Other" };
	/**
	 * Same order as eventTypeNames, entry for entry.
	 */
	public static final String[] eventTypeNamesRu = { "Годовщина", "Другое" };
	/**
	 * Indexed by the Android Im protocol number, from PROTOCOL_AIM (0) to PROTOCOL_NETMEETING (8).
	 */
	public static final String[] imProtocols = { "AIM", "MSN", "Yahoo", "Skype", "QQ", "Google Talk", "ICQ", "Jabber", "NetMeeting" };

	/** The core's slot for an Android type: -1 for a custom type with its own label, -111 for a type with no slot. */
	public static int findTypeIndex(int type, String label, int[] types) {
		// TYPE_CUSTOM is checked first, so a custom type never matches a slot and its label is
		// used instead.
		if (type == CommonDataKinds.BaseTypes.TYPE_CUSTOM)
			return -1;
		for (int slot = 0; slot < types.length; slot++) {
			if (types[slot] == type)
				return slot;
		}
		// -111 is kept apart from -1, so the caller can tell an unknown type from a custom one.
		return -111;
	}

	/** Hands every data row of the contact to the core, each through the handler of its kind. */
	public static void readContact(long contactId) {
		// The null projection returns every column, so the RAW_CONTACT_ID and MIMETYPE lookups
		// below find theirs. The cursor is closed on every path.
		try (Cursor cursor = App.sActivity.getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null)) {
			// The resolver may return null; then nothing is read.
			if (cursor == null)
				return;
			while (cursor.moveToNext()) {
				long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
				String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
				// A postal row is handed to the core twice, through handlers 8 and 10, and is
				// never looked up in kindOf.
				if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
					new ContactRecordHandler(8).handleRow(cursor, contactId, rawContactId);
					new ContactRecordHandler(10).handleRow(cursor, contactId, rawContactId);
					continue;
				}
				// Rows of MIME types not listed in kindOf are skipped.
				int kind = kindOf(mimeType);
				if (kind >= 0)
					new ContactRecordHandler(kind).handleRow(cursor, contactId, rawContactId);
			}
		}
	}

	private static int kindOf(String mimeType) {
		switch (mimeType) {
			case CommonDataKinds.Phone.CONTENT_ITEM_TYPE: return 0;
			case CommonDataKinds.Event.CONTENT_ITEM_TYPE: return 1;
			case CommonDataKinds.Email.CONTENT_ITEM_TYPE: return 2;
			case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: return 3;
			case CommonDataKinds.Note.CONTENT_ITEM_TYPE: return 4;
			case CommonDataKinds.Organization.CONTENT_ITEM_TYPE: return 5;
			case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE: return 6;
			case CommonDataKinds.Photo.CONTENT_ITEM_TYPE: return 7;
			case CommonDataKinds.Relation.CONTENT_ITEM_TYPE: return 9;
			case CommonDataKinds.Im.CONTENT_ITEM_TYPE: return 11;
			default: return -1;
		}
	}

	public static native void setPhone(int tag, String number, long contactId);
	public static native void setCustomPhone(long contactId, String label, String number);
	public static native void setBirthday(long contactId, long date);
	public static native void addEvent(long contactId, String label, long date);
	public static native void setEmail(int tag, String email, long contactId);
	public static native void setCustomEmail(long contactId, String label, String email);
	public static native void setGivenName(long contactId, String value);
	public static native void setMiddleName(long contactId, String value);
	public static native void setFamilyName(long contactId, String value);
	public static native void setPhoneticGivenName(long contactId, String value);
	public static native void setPhoneticMiddleName(long contactId, String value);
	public static native void setPhoneticFamilyName(long contactId, String value);
	public static native void setNameSuffix(long contactId, String value);
	public static native void setNamePrefix(long contactId, String value);
	public static native void setNote(long contactId, String value);
	public static native void setCompany(long contactId, String value);
	public static native void setDepartment(long contactId, String value);
	public static native void setJobTitle(long contactId, String value);
	public static native void setNickname(long contactId, String value);
	public static native void setPhoto(long contactId, byte[] photo);
	public static native void setAddressOfType(long contactId, String address, int tag, int type);
	public static native void setAddress(int tag, String address, long contactId);
	public static native void setCustomAddress(long contactId, String label, String address);
	public static native void setRelation(int tag, String name, long contactId);
	public static native void setCustomRelation(long contactId, String label, String name);
	public static native void setPostalAddress(long contactId, int tag, Address address);
	public static native void setCustomPostalAddress(long contactId, String label, Address address);
	public static native void setIm(long contactId, int tag, String protocol, String data);
	public static native void setCustomIm(long contactId, String label, String protocol, String data);
}
