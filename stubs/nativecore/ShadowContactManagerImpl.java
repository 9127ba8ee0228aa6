/*
 * Stand-in for the native core's contact record behind ContactManagerImpl: each field it is given is recorded in
 * the Journal.
 */
package nativecore;

import android.location.Address;

import com.e1c.mobile.ContactManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ContactManagerImpl.class, isInAndroidSdk = false)
public class ShadowContactManagerImpl {
    @Implementation
    protected static void setPhone(int tag, String number, long contactId) {
        Journal.record("ContactManagerImpl.setPhone", tag, number, contactId);
    }

    @Implementation
    protected static void setCustomPhone(long contactId, String label, String number) {
        Journal.record("ContactManagerImpl.setCustomPhone", contactId, label, number);
    }

    @Implementation
    protected static void setBirthday(long contactId, long date) {
        Journal.record("ContactManagerImpl.setBirthday", contactId, date);
    }

    @Implementation
    protected static void addEvent(long contactId, String label, long date) {
        Journal.record("ContactManagerImpl.addEvent", contactId, label, date);
    }

    @Implementation
    protected static void setEmail(int tag, String email, long contactId) {
        Journal.record("ContactManagerImpl.setEmail", tag, email, contactId);
    }

    @Implementation
    protected static void setCustomEmail(long contactId, String label, String email) {
        Journal.record("ContactManagerImpl.setCustomEmail", contactId, label, email);
    }

    @Implementation
    protected static void setGivenName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setGivenName", contactId, value);
    }

    @Implementation
    protected static void setMiddleName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setMiddleName", contactId, value);
    }

    @Implementation
    protected static void setFamilyName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setFamilyName", contactId, value);
    }

    @Implementation
    protected static void setPhoneticGivenName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setPhoneticGivenName", contactId, value);
    }

    @Implementation
    protected static void setPhoneticMiddleName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setPhoneticMiddleName", contactId, value);
    }

    @Implementation
    protected static void setPhoneticFamilyName(long contactId, String value) {
        Journal.record("ContactManagerImpl.setPhoneticFamilyName", contactId, value);
    }

    @Implementation
    protected static void setNameSuffix(long contactId, String value) {
        Journal.record("ContactManagerImpl.setNameSuffix", contactId, value);
    }

    @Implementation
    protected static void setNamePrefix(long contactId, String value) {
        Journal.record("ContactManagerImpl.setNamePrefix", contactId, value);
    }

    @Implementation
    protected static void setNote(long contactId, String value) {
        Journal.record("ContactManagerImpl.setNote", contactId, value);
    }

    @Implementation
    protected static void setCompany(long contactId, String value) {
        Journal.record("ContactManagerImpl.setCompany", contactId, value);
    }

    @Implementation
    protected static void setDepartment(long contactId, String value) {
        Journal.record("ContactManagerImpl.setDepartment", contactId, value);
    }

    @Implementation
    protected static void setJobTitle(long contactId, String value) {
        Journal.record("ContactManagerImpl.setJobTitle", contactId, value);
    }

    @Implementation
    protected static void setNickname(long contactId, String value) {
        Journal.record("ContactManagerImpl.setNickname", contactId, value);
    }

    /**
     * The Journal records the photo by its length only, as byte[N], not its bytes.
     */
    @Implementation
    protected static void setPhoto(long contactId, byte[] photo) {
        Journal.record("ContactManagerImpl.setPhoto", contactId, photo);
    }

    @Implementation
    protected static void setAddressOfType(long contactId, String address, int tag, int type) {
        Journal.record("ContactManagerImpl.setAddressOfType", contactId, address, tag, type);
    }

    @Implementation
    protected static void setAddress(int tag, String address, long contactId) {
        Journal.record("ContactManagerImpl.setAddress", tag, address, contactId);
    }

    @Implementation
    protected static void setCustomAddress(long contactId, String label, String address) {
        Journal.record("ContactManagerImpl.setCustomAddress", contactId, label, address);
    }

    @Implementation
    protected static void setRelation(int tag, String name, long contactId) {
        Journal.record("ContactManagerImpl.setRelation", tag, name, contactId);
    }

    @Implementation
    protected static void setCustomRelation(long contactId, String label, String name) {
        Journal.record("ContactManagerImpl.setCustomRelation", contactId, label, name);
    }

    @Implementation
    protected static void setPostalAddress(long contactId, int tag, Address address) {
        Journal.record("ContactManagerImpl.setPostalAddress", contactId, tag, address);
    }

    @Implementation
    protected static void setCustomPostalAddress(long contactId, String label, Address address) {
        Journal.record("ContactManagerImpl.setCustomPostalAddress", contactId, label, address);
    }

    @Implementation
    protected static void setIm(long contactId, int tag, String protocol, String data) {
        Journal.record("ContactManagerImpl.setIm", contactId, tag, protocol, data);
    }

    @Implementation
    protected static void setCustomIm(long contactId, String label, String protocol, String data) {
        Journal.record("ContactManagerImpl.setCustomIm", contactId, label, protocol, data);
    }
}
