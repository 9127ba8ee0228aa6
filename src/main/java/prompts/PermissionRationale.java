package prompts;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.e1c.mobile.App;
import com.e1c.mobile.PermissionGrantListener;
import com.e1c.mobile.Utils;

/**
 * Explains why permissions are needed before the system asks for them again.
 */
public final class PermissionRationale implements Runnable {
    public final int clientCode;
    public final String message;
    public final String[] permissions;

    public PermissionRationale(int clientCode, String message, String[] permissions) {
        this.clientCode = clientCode;
        this.message = message;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        // The dialog is built on App.sActivity, which must be set when this runs.
        AlertDialog alert = new AlertDialog.Builder(App.sActivity).create();
        alert.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"));
        alert.setMessage(message);
        // OK hands clientCode and permissions to PermissionGrantListener, which goes on to the
        // system's request.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, App.sActivity.getString(android.R.string.ok),
                new PermissionGrantListener(clientCode, permissions));
        // The request always goes on to the system dialog, whose answer ends it.
        alert.setCancelable(false);
        alert.show();
    }
}
