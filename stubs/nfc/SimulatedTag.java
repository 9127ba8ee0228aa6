/*
 * Stand-in for an NFC tag held to the device (hardware that can't be had here): the tag service behind
 * android.nfc.Tag, so that the framework's Ndef and NdefFormatable run for real against it. It keeps the tag's
 * NDEF message in memory, refuses a message larger than its capacity, keeps a read-only tag as it is, formats an
 * unformatted one, and fails every operation once the tag is taken away.
 */
package nfc;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class SimulatedTag extends INfcTag.Stub {
    public NdefMessage message;
    public boolean formatted;
    public boolean readOnly;
    public boolean present = true;
    public final int capacity;
    private final boolean lockable;

    /** A formatted tag holding {@code message} (or none), or an unformatted one that can be formatted. */
    public SimulatedTag(boolean formatted, NdefMessage message, int capacity, boolean lockable) {
        this.formatted = formatted;
        this.message = message;
        this.capacity = capacity;
        this.lockable = lockable;
    }

    /** The tag as the system hands it to the app when it is discovered. */
    public Tag discover() {
        if (!formatted)
            return new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF_FORMATABLE}, new Bundle[] {null}, 1, 1, this);
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, readOnly ? Ndef.NDEF_MODE_READ_ONLY : Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 1, this);
    }

    private int status() {
        return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
    }

    @Override
    public int connect(int handle, int technology) {
        return status();
    }

    @Override
    public int reconnect(int handle) {
        return status();
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[] {formatted ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE};
    }

    @Override
    public boolean isNdef(int handle) {
        return present && formatted;
    }

    @Override
    public boolean isPresent(int handle) {
        return present;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        // No raw exchange is simulated; a null result makes the framework's transceive throw
        // IOException.
        return null;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return present ? message : null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        if (!present || readOnly || message.getByteArrayLength() > capacity)
            return ErrorCodes.ERROR_IO;
        this.message = message;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        if (!present)
            return ErrorCodes.ERROR_IO;
        if (!lockable)
            return ErrorCodes.ERROR_INVALID_PARAM;
        readOnly = true;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return !readOnly;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        if (!present)
            return ErrorCodes.ERROR_IO;
        formatted = true;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public Tag rediscover(int handle) {
        return discover();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        // The timeout is dropped, and getTimeout always answers 0.
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return lockable;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return capacity;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        // Every cookie counts as current, so a Tag from an earlier discovery never goes stale
        // here.
        return true;
    }
}
