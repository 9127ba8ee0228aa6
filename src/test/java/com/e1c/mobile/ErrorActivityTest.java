/*
 * Checks the crash path. The app's default uncaught-exception handler starts ErrorActivity with
 * the stack trace and then exits the process. The activity shows a message, reveals the stack on
 * request, copies it to the clipboard and closes.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWithItsStackTrace() {
        Application application = RuntimeEnvironment.getApplication();
        // The handler is installed when the app starts, so it must already be the process-wide
        // default here.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);

        try {
            // The test environment turns the handler's exit call into a SecurityException naming
            // System.exit(1); reaching fail would mean the handler returned without exiting.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken state"));
            fail("the process should end");
        } catch (SecurityException exitRefusedByTheHost) {
            assertTrue(exitRefusedByTheHost.getMessage().contains("System.exit(1)"));
        }

        // The activity start is recorded before the exit, so it can still be read afterwards from
        // the application.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from outside any activity, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The extra begins with the exception's own text, as a printed stack trace does.
        assertTrue(started.getStringExtra("stack").startsWith("java.lang.IllegalStateException: broken state"));
    }

    @Test
    public void theCrashScreenShowsCopiesAndCloses() {
        String stack = "java.lang.IllegalStateException: broken state\n\tat Somewhere.run(Somewhere.java:1)\n";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("stack", stack);
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        TextView text = activity.findViewById(R.id.stackTrace);
        View stackButton = activity.findViewById(R.id.stackTButton);
        View copyButton = activity.findViewById(R.id.copyButton);
        // The trace is hidden at first: the text shows a generic message and the copy button is
        // gone.
        assertEquals(activity.getString(R.string.errorHadOccurred), text.getText().toString());
        assertEquals(View.GONE, copyButton.getVisibility());

        // Revealing the trace swaps the buttons: the stack button hides and the copy button
        // appears.
        stackButton.performClick();

        assertEquals(stack, text.getText().toString());
        assertEquals(View.GONE, stackButton.getVisibility());
        assertEquals(View.VISIBLE, copyButton.getVisibility());

        copyButton.performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip holds exactly the trace given in the intent.
        assertEquals(stack, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.closeButton).performClick();

        assertTrue(activity.isFinishing());
    }
}
