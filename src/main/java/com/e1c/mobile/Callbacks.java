package com.e1c.mobile;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class Callbacks {
    /**
     * Answers a waiting listener with a refusal, on the main thread.
     */
    public static final class Queue {
        public static void post(final Consumer listener) {
            // A new main-thread handler on each call; the listener gets false later, never on the
            // caller's stack.
            new Handler(Looper.getMainLooper()).post(() -> listener.accept(Boolean.FALSE));
        }
    }
}
