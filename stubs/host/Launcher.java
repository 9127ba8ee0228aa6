/*
 * Stand-in for Android's launcher and device: starts the app in Robolectric the way a launcher
 * does (the package's launch intent), runs it until the core's first screen is shown, then prints
 * the view tree and the core's journal and writes the screen to a PNG. Run it with README's start
 * command; it is hosted by JUnit because Robolectric's sandbox is, and is not a test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

import nativecore.Journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(App.class, launch).setup();

        long deadline = System.currentTimeMillis() + 10000;
        while ((App.sActivity == null || App.sActivity.contentView == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        App app = App.sActivity;
        if (app == null || app.contentView == null)
            throw new IllegalStateException("the core's first screen was not shown");

        System.out.println("== view tree on screen");
        ShadowLog.stream = System.out;
        app.rootView.traceViews(0);
        ShadowLog.stream = null;

        System.out.println("== calls the core received");
        for (String call : Journal.calls())
            System.out.println(call);

        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("launcher.png", "target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }
}
