/*
 * Forwards every primary-clip change to Clipboard.NativeOnClipboardChange; no clip data is passed.
 */
package com.e1c.mobile;

import android.content.ClipboardManager;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    @Override
    public final void onPrimaryClipChanged() {
        Clipboard.NativeOnClipboardChange();
    }
}
