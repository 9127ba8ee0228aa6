/*
 * Asks the user, through the app's own dialog, before a permission request goes to the system. run
 * shows a dialog that cannot be cancelled, so it closes only through a button. Allow hands this
 * request to a DialogClickListener that makes the system request with requestCode. Deny hands it
 * to one that clears stored state, reports the denial for requestId, removes info from the pending
 * requests and posts callback.
 */
package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.function.Consumer;

public final class PermissionRequest implements Runnable {
    public final String message;
    public final String[] permissions;
    public final int requestCode;
    public final long requestId;
    public final EventChannel info;
    public final Consumer callback;

    public PermissionRequest(String message, String[] permissions, int requestCode, long requestId, PermissionRequestData info, BooleanFlagConsumer callback) {
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.requestId = requestId;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void run() {
        AlertDialog alert = new AlertDialog.Builder(App.sActivity).create();
        alert.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"));
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, Utils.NativeLoadString("IDS_ALLOW"),
                new DialogClickListener(this, 1));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.NativeLoadString("IDS_DENY"),
                new DialogClickListener(this, 0));
        alert.setCancelable(false);
        alert.show();
    }
}
