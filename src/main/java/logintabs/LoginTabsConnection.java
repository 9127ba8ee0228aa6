package logintabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import androidx.browser.customtabs.CustomTabsIntent;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

/**
 * The connection to the browser's custom-tabs service: once it is bound, the login page opens in a tab of that
 * browser over the login screen, so that closing the tab returns to it.
 */
public class LoginTabsConnection implements ServiceConnection {
    public Context applicationContext;

    private final LoginProcessingActivity activity;

    public LoginTabsConnection(LoginProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        // Pin the tab to the bound service's package, so the page opens in that browser rather
        // than through a chooser.
        tab.intent.setPackage(name.getPackageName());
        // This runs on every connection, so a reconnect opens the page again.
        tab.launchUrl(activity, Uri.parse(activity.url));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
