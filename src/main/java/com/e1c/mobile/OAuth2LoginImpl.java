package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

/**
 * OAuth2 login through a browser tab; the login screen answers at request code 5000.
 */
public final class OAuth2LoginImpl {
    public static native void NativeOnLoginResult(long nativeHandle, boolean success, String vrs, String userName, String password, String idToken);

    public static void onLoginResult(int resultCode, Intent data) {
        long handle = data.getLongExtra("native", 0);
        if (handle == 0)
            return;
        NativeOnLoginResult(handle, resultCode == Activity.RESULT_OK, data.getStringExtra("vrs"),
                data.getStringExtra("un"), data.getStringExtra("pn"), data.getStringExtra("idt"));
    }
}
