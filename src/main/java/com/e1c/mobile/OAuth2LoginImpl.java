package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

/**
 * OAuth2 login through a browser tab; the login screen answers at request code 5000.
 */
public final class OAuth2LoginImpl {
    public static native void NativeOnLoginResult(long nativeHandle, boolean success, String vrs, String userName, String password, String idToken);

    /**
     * Opens the login screen for the core: a login, or a logout when {@code logout} is set; {@code url} is the
     * sign-in page with its query already begun.
     */
    public static void login(long nativeHandle, String url, boolean logout) {
        Intent intent = new Intent(App.sActivity, LoginProcessingActivity.class);
        intent.putExtra("native", nativeHandle);
        intent.putExtra("logout", logout);
        intent.putExtra("url", url);
        // The result is matched to this login by request code 5000.
        App.sActivity.startActivityForResult(intent, 5000);
    }

    public static void onLoginResult(int resultCode, Intent data) {
        // A result with no handle reads as 0 and is dropped without reaching the core.
        long handle = data.getLongExtra("native", 0);
        if (handle == 0)
            return;
        // Success means RESULT_OK only; extras that are absent arrive as null.
        NativeOnLoginResult(handle, resultCode == Activity.RESULT_OK, data.getStringExtra("vrs"),
                data.getStringExtra("un"), data.getStringExtra("pn"), data.getStringExtra("idt"));
    }
}
