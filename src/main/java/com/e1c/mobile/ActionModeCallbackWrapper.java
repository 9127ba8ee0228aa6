/*
 * Wraps an ActionMode.Callback so that create, click, prepare and destroy reach the delegate, with
 * window bookkeeping added around them. The constructor looks up View.requestFitSystemWindows and
 * a public onGetContentRect on the delegate's class by reflection. Either lookup may leave its
 * field null, and every use checks for that. On destroy the wrapper clears the app's action-mode
 * state and tells the window callback the mode finished, unless the window reports itself
 * destroyed. Both destroy and prepare ask the decor view to refit system windows.
 */
package com.e1c.mobile;

import android.view.ActionMode;

public final class ActionModeCallbackWrapper
        implements com.e1c.mobile.App.IActionModeCallback2 {
    public final App app;
    public final ActionMode.Callback delegate;
    public final java.lang.reflect.Method requestFitSystemWindowsMethod;
    public final java.lang.reflect.Method onGetContentRectMethod;

    public ActionModeCallbackWrapper(final App app, final ActionMode.Callback callback) {
        super();
        this.app = app;
        this.delegate = callback;
        // If getMethod throws, the field stays null and both refit calls are skipped.
        java.lang.reflect.Method m = null;
        try {
            m = android.view.View.class.getMethod("requestFitSystemWindows");
        } catch (final Throwable e) {
            // method not available
        }
        this.requestFitSystemWindowsMethod = m;
        m = null;
        try {
            // getMethod only finds public methods, inherited ones included. Without a match,
            // onGetContentRect falls back to the whole view's bounds.
            m = this.delegate.getClass()
                    .getMethod("onGetContentRect", android.view.ActionMode.class, android.view.View.class,
                            android.graphics.Rect.class);
        } catch (final Throwable e) {
            // method not present
        }
        this.onGetContentRectMethod = m;
    }

    @Override
    public final void onDestroyActionMode(final ActionMode mode) {
        // The delegate is told first; only then are the app's state and helper cleared.
        this.delegate.onDestroyActionMode(mode);
        this.app.clearActionModeState();
        this.app.actionModeHelper = null;
        final android.view.Window window = this.app.getWindow();
        boolean destroyed = false;
        try {
            // If the lookup or the call fails, destroyed stays false and the window callback is
            // still notified.
            final java.lang.reflect.Method m = android.view.Window.class.getMethod("isDestroyed");
            destroyed = (Boolean) m.invoke(window);
        } catch (final Throwable e) {
            // treat the window as not destroyed
        }
        final android.view.Window.Callback cb = window.getCallback();
        if (cb != null && !destroyed) {
            try {
                // Only AbstractMethodError is swallowed; any other exception from the callback
                // propagates.
                cb.onActionModeFinished(mode);
            } catch (final AbstractMethodError e2) {
                // method is not implemented by wrapper, ignore
            }
        }
        if (this.requestFitSystemWindowsMethod != null) {
            try {
                this.requestFitSystemWindowsMethod.invoke(window.getDecorView());
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean onCreateActionMode(final ActionMode mode, final android.view.Menu menu) {
        return this.delegate.onCreateActionMode(mode, menu);
    }

    @Override
    public final void onGetContentRect(final ActionMode mode, final android.view.View view,
                                       final android.graphics.Rect outRect) {
        if (this.onGetContentRectMethod != null) {
            try {
                // An exception from the delegate is only printed, so outRect keeps whatever it
                // held before.
                this.onGetContentRectMethod.invoke(this.delegate, mode, view, outRect);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        } else {
            if (view != null) {
                // The fallback covers the whole view: a 320×480 view gives (0, 0, 320, 480), and a
                // null view gives an empty rect.
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final android.view.MenuItem item) {
        return this.delegate.onActionItemClicked(mode, item);
    }

    @Override
    public final boolean onPrepareActionMode(final ActionMode mode, final android.view.Menu menu) {
        if (this.requestFitSystemWindowsMethod != null) {
            // ask the decor view to refit system windows before the action mode is prepared
            try {
                this.requestFitSystemWindowsMethod.invoke(this.app.getWindow().getDecorView());
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
        return this.delegate.onPrepareActionMode(mode, menu);
    }
}
