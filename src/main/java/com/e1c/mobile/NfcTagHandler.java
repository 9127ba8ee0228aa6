/*
 * Callback receiving a discovered NFC tag with its messages as Parcelables.
 */
package com.e1c.mobile;

import android.nfc.Tag;
import android.os.Parcelable;

public interface NfcTagHandler {
    void handleTag(Tag tag, Parcelable[] messages);
}
