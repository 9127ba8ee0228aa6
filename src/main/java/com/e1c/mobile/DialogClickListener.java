/*
 * Handles dialog buttons according to actionType. Type 0 treats action as a PermissionRequest and
 * denies it, type 1 asks the system for that request's permissions, and any other value closes the
 * App activity held by an ActivityHolder.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Runnable action;
    public final int actionType; // 0 - reject, 1 - accept, otherwise finish the activity

    public DialogClickListener(Runnable action, int actionType) {
        this.actionType = actionType;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (actionType) {
        case 0:
            final PermissionRequest request = (PermissionRequest)action;

            // Denial removes any stored entries keyed by these permission names and commits them
            // synchronously. It then reports false to the native side for the request id, removes
            // the pending request and posts the optional callback to the callback queue.
            SharedPreferences.Editor editor = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).edit();
            for (String permission : request.permissions)
                editor.remove(permission);
            editor.commit();
            App.NativeOnPermission(request.requestId, false);

            App.pendingPermissionRequests.remove(request.info);
            Consumer callback = request.callback;
            if (callback != null)
                Callbacks.Queue.post(callback);
            break;
        case 1:
            final PermissionRequest request2 = (PermissionRequest)action;
            // The system answers through the activity's permission result, tagged with this
            // request code.
            App.sActivity.requestPermissions(request2.permissions, request2.requestCode);
            break;
        default:
            ((App)((ActivityHolder)action).activity).finish();
        }

    }
}
