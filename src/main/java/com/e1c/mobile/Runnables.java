package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * UI-thread work with its arguments.
 */
public final class Runnables {
    /**
     * Kind 5 shows a remote screen's preview bitmap (second) on its view (first).
     */
    public static final class ArgsRunnable implements Runnable {
        public final int kind;
        public final Object first, second;

        public ArgsRunnable(int kind, Object first, Object second) {
            this.kind = kind;
            this.first = first;
            this.second = second;
        }

        @Override
        public void run() {
            // Other kinds do nothing. first must be a View and second a Bitmap, or the casts
            // throw; this touches a view, so it runs on the UI thread.
            if (kind == 5) {
                View view = (View) first;
                view.setBackground(new BitmapDrawable(view.getResources(), (Bitmap) second));
            }
        }
    }
}
