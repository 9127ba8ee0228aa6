package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.e1c.mobile.App;

/**
 * The notification channel of the calls.
 */
public final class NotificationChannelFactory {
    public static final String CHANNEL_ID = "calls";

    public static NotificationChannel create() {
        // The channel is named after the app's label, read through App.sActivity, so that activity
        // must be set.
        CharSequence name = App.sActivity.getApplicationInfo().loadLabel(App.sActivity.getPackageManager());
        // Low importance, so notifications on this channel make no sound.
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }
}
