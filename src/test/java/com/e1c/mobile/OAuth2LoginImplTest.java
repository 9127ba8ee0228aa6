/*
 * Robolectric tests follow an OAuth2 login from the core's call through the login screen and a
 * custom tab back to the app's result handling. They check the NativeOnLoginResult entry written
 * to Journal. Each test binds a browser's custom-tabs service with a null binder and opens the
 * login with a handle. It then stands in for the browser's redirect by handing a new intent to the
 * paused screen and passes the screen's result to the app. Success reports the handle, true and
 * four user fields; each cancel or error case reports false with four nulls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

import nativecore.Journal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import signin.SignInService;

@RunWith(RobolectricTestRunner.class)
public class OAuth2LoginImplTest {
    /**
     * Its host and its client parameter must survive into the URI the tab opens.
     */
    private static final String PAGE = "https://sso.example.test/login?client=mobile";

    private App app;
    private ShadowActivity.IntentForResult started;
    private ActivityController<LoginProcessingActivity> login;

    @Before
    public void startTheApp() throws Exception {
        Journal.clear();
        app = AppTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService"), null);
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    /** The core's call, up to the login screen's first resume; gives the page the tab opened, or null. */
    private Uri open(long handle, boolean logout) {
        OAuth2LoginImpl.login(handle, PAGE, logout);
        started = shadowOf(app).getNextStartedActivityForResult();
        // 5000 is the request code the login screen is started for.
        assertEquals(5000, started.requestCode);
        login = Robolectric.buildActivity(LoginProcessingActivity.class, started.intent).create().resume();
        // Idling the main looper lets the screen bind the custom-tabs service and start the tab.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = shadowOf(login.get()).getNextStartedActivity();
        // Null when the screen started nothing, as when no browser can be bound.
        return tab == null ? null : tab.getData();
    }

    /** The login screen's result handed back to the app, as Android hands it. */
    private void returnToTheApp() {
        assertTrue(login.get().isFinishing());
        ShadowActivity screen = shadowOf(login.get());
        // The result goes through the app's own result handling, which is where the core gets
        // called.
        shadowOf(app).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
    }

    @Test
    public void aLoginOpensTheSignInPageInATabAndHandsTheUsersDataToTheCore() throws Exception {
        Uri page = open(42, false);
        assertEquals("sso.example.test", page.getHost());
        // The screen adds the app id to the page's own query parameters.
        assertEquals("com.e1c.mobile", page.getQueryParameter("appid"));
        assertEquals("mobile", page.getQueryParameter("client"));

        login.pause();
        // The answer holds a plus sign, an ampersand and Cyrillic text; the Journal entry shows
        // them arriving as plain text.
        login.newIntent(SignInService.answer(page, "token+1", "Анна Б.", "p&w=1", "id-7")).resume();
        returnToTheApp();

        assertTrue(Journal.calls().contains("OAuth2LoginImpl.NativeOnLoginResult(42, true, token+1, Анна Б., p&w=1, id-7)"));
    }

    @Test
    public void aLogoutSendsNoClientKeyAndReportsSuccessWithoutUserData() throws Exception {
        Uri page = open(7, true);
        // A logout leaves out the clikey parameter.
        assertNull(page.getQueryParameter("clikey"));

        login.pause();
        login.newIntent(SignInService.answer(page, null, null, null, null)).resume();
        returnToTheApp();

        assertTrue(Journal.calls().contains("OAuth2LoginImpl.NativeOnLoginResult(7, true, null, null, null, null)"));
    }

    @Test
    public void returningFromTheTabWithoutARedirectCancelsTheLogin() throws Exception {
        open(9, false);

        // Resuming with no new intent means the user came back from the tab without a redirect.
        login.pause().resume();
        returnToTheApp();

        assertTrue(Journal.calls().contains("OAuth2LoginImpl.NativeOnLoginResult(9, false, null, null, null, null)"));
    }

    @Test
    public void aRedirectWithoutAResultCancelsTheLogin() throws Exception {
        open(13, false);

        login.pause();
        // A redirect to the app's scheme carrying only an error parameter.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://com.e1c.mobile/oauth2redirect?error=access_denied"))).resume();
        returnToTheApp();

        assertTrue(Journal.calls().contains("OAuth2LoginImpl.NativeOnLoginResult(13, false, null, null, null, null)"));
    }

    @Test
    public void noBrowserToBindGivesTheErrorResult() throws Exception {
        // Making the custom-tabs action unbindable leaves no browser for the screen to bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");

        assertNull(open(11, false));
        // The screen finishes at once with result code 2 when binding fails.
        assertEquals(2, shadowOf(login.get()).getResultCode());
        returnToTheApp();

        // The failure must never be reported as a success for this handle.
        assertFalse(Journal.calls().stream().anyMatch(call -> call.contains("NativeOnLoginResult(11, true")));
        assertTrue(Journal.calls().contains("OAuth2LoginImpl.NativeOnLoginResult(11, false, null, null, null, null)"));
    }
}
