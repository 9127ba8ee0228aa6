/*
 * Handles an uncaught exception by printing its stack trace and passing the same text as the
 * "stack" extra to ErrorActivity. It then ends the process with status 1 once the activity start
 * is requested.
 */
package com.e1c.mobile;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
   public final E1cApplication app;

   public CrashHandler(E1cApplication app) {
      this.app = app;
   }

   @Override
   public final void uncaughtException(Thread thread, Throwable throwable) {
      StringWriter writer = new StringWriter();
      throwable.printStackTrace(new PrintWriter(writer));
      throwable.printStackTrace();
      Intent intent = new Intent(app, ErrorActivity.class);
      // Needed because the start comes from the application context, not from an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("stack", writer.toString());
      intent.setPackage(app.getPackageName());
      app.startActivity(intent);
      System.exit(1);
   }
}
