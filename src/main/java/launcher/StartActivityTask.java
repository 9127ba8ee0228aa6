package launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.e1c.mobile.App;

/**
 * Starts an activity for the core; its result comes back at request code 10000 + slot, and the
 * slot holds the core's request code. A start that fails is answered at once.
 */
public final class StartActivityTask implements Runnable {
    public final Intent intent;
    public final long requestCode;

    public StartActivityTask(Intent intent, long requestCode) {
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        App app = App.sActivity;
        int slot = app.activityResultContextIndex;
        // Record the core's code before starting, so the result at 10000 + slot can find it.
        app.activityResultContexts[slot] = requestCode;
        try {
            app.startActivityForResult(intent, 10000 + slot);
            // Advance only after a successful start, so a failed start reuses the slot. Slots wrap
            // round the table.
            app.activityResultContextIndex = (slot + 1) % app.activityResultContexts.length;
        } catch (ActivityNotFoundException e) {
            // Answered at once as cancelled, with no data.
            App.NativeOnActivityResult(requestCode, false, Activity.RESULT_CANCELED, null, null, null, null, null);
        }
    }
}
