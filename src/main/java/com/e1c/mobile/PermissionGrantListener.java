/*
 * Dialog button handler that asks the system for its permissions with its request code, whichever
 * button it is attached to.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

public final class PermissionGrantListener implements DialogInterface.OnClickListener {
    public final String[] permissions;
    public final int requestCode;

    public PermissionGrantListener(int requestCode, String[] permissions) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        App.sActivity.requestPermissions(permissions, requestCode);
    }
}
