/*
 * Copies one row of the contacts data table into ContactManagerImpl, keyed by contactId. The row's
 * meaning is set by the kind fixed at construction: 0 phone, 1 event, 2 email, 3 structured name,
 * 4 note, 5 organization, 6 nickname, 7 photo, 8 formatted postal address, 9 relation, 10
 * structured postal address, and any other value instant messaging. For typed kinds, the row's
 * TYPE and LABEL go through ContactManagerImpl.findTypeIndex, and its result picks either a
 * known-slot setter or a custom-label setter.
 */
package com.e1c.mobile;

import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ContactRecordHandler {
	/**
	 * Selects the branch of handleRow; any value outside 0..10 falls to the instant-messaging
	 * branch.
	 */
	public final int kind;

	public ContactRecordHandler(int kind) {
		this.kind = kind;
	}

	/**
	 * Expects the cursor to be positioned on a row of the matching data kind. Columns are looked
	 * up by name on every call, so column order does not matter.
	 */
	public final void handleRow(Cursor cursor, long contactId, long rawContactId) {
		switch (kind) {
			case 0: {
				String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
				int kindId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kindId, label, ContactManagerImpl.phoneTypes);
				// A lookup result of -1 stores the number under the row's own label instead of a
				// known phone slot.
				if (tag != -1) {
					ContactManagerImpl.setPhone(tag,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)),
							contactId);
				} else {
					ContactManagerImpl.setCustomPhone(contactId, label,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
				}
				return;
			}
			case 1: {
				Date parsed = null;
				String dateText = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Event.START_DATE));

				SimpleDateFormat dateFormat = new SimpleDateFormat();
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				// Tries the four stored patterns in order and keeps the first that parses. Parsing
				// is in UTC, so the millisecond value does not shift with the device time zone.
				for (int i = 0; i < 4; i++) {
					try {
						dateFormat.applyPattern(ContactManagerImpl.datePatterns[i]);
						parsed = dateFormat.parse(dateText);
					} catch (ParseException ignored) {
					}
					if (parsed != null)
						break;
				}
				if (parsed == null) {
					// Fallback is the locale's short date style (DateFormat.SHORT is 3), also read
					// in UTC. Text that no format accepts leaves parsed null.
					SimpleDateFormat simpleDateFormat = (SimpleDateFormat)DateFormat.getDateInstance(3);
					simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						parsed = simpleDateFormat.parse(dateText);
					} catch (ParseException ignored) {
					}
				}
				// An event whose date nothing could parse is dropped with no call into
				// ContactManagerImpl.
				if (parsed == null)
					return;
				long value = parsed.getTime();
				// Event type 3 is TYPE_BIRTHDAY and goes to the birthday field rather than the
				// event list.
				if (cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Event.TYPE)) == 3) {
					ContactManagerImpl.setBirthday(contactId, value);
					return;
				}
				int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				// Type 0 (TYPE_CUSTOM) keeps the row's own label. Other types take a name from a
				// table indexed type - 1, so type 1 reads entry 0. The Russian table is used when
				// the default locale language is ru.
				String label = type == 0
						? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL))
						: Locale.getDefault().getLanguage().equalsIgnoreCase("ru")
								? ContactManagerImpl.eventTypeNamesRu[type - 1]
								: ContactManagerImpl.eventTypeNames[type - 1];
				ContactManagerImpl.addEvent(contactId, label, value);
				return;
			}
			case 2: {
				String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.LABEL));
				int kindId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Email.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kindId, label, ContactManagerImpl.emailTypes);
				// Email treats both -1 and -111 as unmatched. Of those, a label of Other or Другой
				// still lands in email slot 14; any other label becomes a custom-labelled email.
				if ((tag == -1) || (tag == -111)) {
					if (label.equalsIgnoreCase("Другой") || label.equalsIgnoreCase("Other")) {
						ContactManagerImpl.setEmail(14,
								cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA)), contactId);
					} else {
						ContactManagerImpl.setCustomEmail(contactId, label,
								cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA)));
					}
				} else {
					ContactManagerImpl.setEmail(tag,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA)),
							contactId);
				}
				return;
			}
			case 3: {
				ContactManagerImpl.setGivenName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)));
				ContactManagerImpl.setMiddleName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME)));
				ContactManagerImpl.setFamilyName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME)));
				ContactManagerImpl.setPhoneticGivenName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)));
				ContactManagerImpl.setPhoneticMiddleName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)));
				ContactManagerImpl.setPhoneticFamilyName(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)));
				ContactManagerImpl.setNameSuffix(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX)));
				ContactManagerImpl.setNamePrefix(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredName.PREFIX)));
				return;
			}
			case 4: {
				ContactManagerImpl.setNote(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.Note.NOTE)));
				return;
			}
			case 5: {
				ContactManagerImpl.setCompany(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY)));
				ContactManagerImpl.setDepartment(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT)));
				ContactManagerImpl.setJobTitle(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE)));
				return;
			}
			case 6: {
				ContactManagerImpl.setNickname(contactId,
						cursor.getString(cursor.getColumnIndex(CommonDataKinds.Nickname.NAME)));
				return;
			}
			case 7: {
				byte[] photo = null;
				FileInputStream fis = null;
				// Display-photo URI of the aggregate contact; the photo is read into a buffer
				// sized by the descriptor's declared length.
				Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
						Contacts.Photo.DISPLAY_PHOTO);
				try {
					byte[] buffer;
					try (AssetFileDescriptor afd = App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri,
							"r")) {
						fis = afd.createInputStream();
						buffer = new byte[(int)afd.getLength()];
						fis.read(buffer);
					}
					photo = buffer;
				} catch (IOException e) {
					// the contact is reported without a photo
				} finally {
					// The stream is closed here as well as through the try-with-resources on the
					// descriptor, on both success and failure.
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException ignored) {
						}
					}
				}
				// Called even after an IOException, for instance when no display photo can be
				// opened; in that case photo is null.
				ContactManagerImpl.setPhoto(contactId, photo);
				return;
			}
			case 8: {
				String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
				int kindId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kindId, label, ContactManagerImpl.addressTypes);
				if (tag != -1) {
					// For -111, the label is looked up again as if its type were 7, and the
					// address is stored under that slot together with the original type id.
					if (tag == -111) {
						tag = ContactManagerImpl.findTypeIndex(7, label, ContactManagerImpl.addressTypes);
						ContactManagerImpl.setAddressOfType(contactId,
								cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)),
								tag, kindId);
					} else {
						ContactManagerImpl.setAddress(tag,
								cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)),
								contactId);
					}
				} else {
					// -1 stores the address under the row's own label.
					ContactManagerImpl.setCustomAddress(contactId,
							label, cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
				}
				return;
			}
			case 9: {
				// data3 is the column that CommonDataKinds.Relation.LABEL names, read here by its
				// raw name.
				String label = cursor.getString(cursor.getColumnIndex("data3"));
				int kindId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Relation.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kindId, label, ContactManagerImpl.relationTypes);
				if (tag != -1) {
					ContactManagerImpl.setRelation(tag,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Relation.NAME)),
							contactId);
				} else {
					ContactManagerImpl.setCustomRelation(contactId, label,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Relation.NAME)));
				}
				return;
			}
			case 10: {
				// Builds a structured Address with no locale from city, region, postcode, country
				// and street. The lookup then picks a known postal slot or the custom label.
				Address address = new Address((Locale)null);
				address.setLocality(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)));
				address.setAdminArea(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
				address.setPostalCode(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE)));
				address.setCountryName(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY)));
				address.setThoroughfare(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)));
				String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
				int kindId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kindId, label, ContactManagerImpl.postalTypes);
				if (tag != -1) {
					ContactManagerImpl.setPostalAddress(contactId, tag, address);
				} else {
					ContactManagerImpl.setCustomPostalAddress(contactId, label, address);
				}
				return;
			}
			default: {
				String protocol;
				// The protocol column holds a number stored as text; a value that is not an
				// integer makes parseInt throw NumberFormatException out of handleRow.
				int kind = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Im.PROTOCOL)));
				// -1 (PROTOCOL_CUSTOM) takes the free-text protocol name; any other value indexes
				// imProtocols directly, so protocol 0 reads entry 0.
				if (kind == -1) {
					protocol = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL));
				} else {
					protocol = ContactManagerImpl.imProtocols[kind];
				}
				String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Im.LABEL));
				// The local kind, which shadows the field, is reused here for the IM type before
				// the usual split between known slot and custom label.
				kind = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Im.TYPE));
				int tag = ContactManagerImpl.findTypeIndex(kind, label, ContactManagerImpl.imTypes);
				if (tag != -1) {
					ContactManagerImpl.setIm(contactId, tag, protocol,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Im.DATA)));
				} else {
					ContactManagerImpl.setCustomIm(contactId, label, protocol,
							cursor.getString(cursor.getColumnIndex(CommonDataKinds.Im.DATA)));
				}
				return;
			}
		}
	}
}
