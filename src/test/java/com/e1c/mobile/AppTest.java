package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nativecore.Journal;
import nativecore.ShadowApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void startTheProcess() {
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
        ShadowApp.librariesLoad = true;
    }

    static App launch(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        if (intent == null)
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(App.class, intent).setup().get();
    }

    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void startsAndShowsTheCoresFirstScreenInPlaceOfTheSplash() throws Exception {
        App app = launch(null);
        UIView splash = (UIView) app.splashView;
        assertNotNull(splash.textRenderer);
        assertEquals(13, splash.contentMode);
        assertSame(splash, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));

        runUntil(() -> app.contentView != null);

        assertSame(app.rootView, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(app.contentView, app.rootView.getChildAt(0));
        assertEquals(1, ((UIView) app.contentView).nativeObject);
        assertEquals(2, app.contentView.getChildCount());
        assertNull(app.splashView);
        assertNull(splash.getParent());
        assertEquals("App.NativeLoadLibs()", Journal.calls().get(0));
        assertEquals("App.NativeAppInit(null)", Journal.calls().get(1));
        assertTrue(Journal.calls().contains("App.NativeApplicationStateChanged(true)"));
        assertTrue(Starter.ready);
        assertNotNull(UIThread.executor);
    }

    @Test
    public void handsTheIntentThatStartedTheAppToTheCoreOnceItIsReady() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/doc"))
                .setClassName(RuntimeEnvironment.getApplication(), App.class.getName());
        App app = launch(intent);
        assertFalse(Journal.calls().stream().anyMatch(call -> call.startsWith("Starter.")));

        runUntil(() -> app.contentView != null);

        assertTrue(Journal.calls().contains(
                "Starter.NativeProcessIntent(android.intent.action.VIEW, https://example.com/doc, null, true)"));
    }

    @Test
    public void showsTheFailureScreenWhenTheLibrariesDoNotLoad_andItsButtonClosesTheApp() throws Exception {
        ShadowApp.librariesLoad = false;
        App app = launch(null);

        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.nativeLibrariesNotLoaded),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(app.contentView);
        assertFalse(Journal.calls().contains("App.NativeAppInit(null)"));
        assertFalse(app.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isFinishing());
    }

    @Test
    public void syncingChildrenKeepsOnlyTheGivenViewsInTheGivenOrder() {
        App.sActivity = Robolectric.buildActivity(App.class).get();
        UIView parent = (UIView) UIView.create(1);
        UIView first = (UIView) UIView.create(2), second = (UIView) UIView.create(3);
        View splash = new View(App.sActivity);
        parent.addView(first);
        parent.addView(splash);
        parent.addView(second);
        second.layout(5, 6, 7, 8);

        parent.doSyncChildren(new IView[] {second, first});

        assertArrayEquals(new View[] {second, first}, new View[] {parent.getChildAt(0), parent.getChildAt(1)});
        assertEquals(2, parent.getChildCount());
        assertEquals(5, second.getLeft());
        assertEquals(8, second.getBottom());
    }
}
