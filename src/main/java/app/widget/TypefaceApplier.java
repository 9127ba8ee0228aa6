package app.widget;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import support.DispatchRunnable;
import tasks.SetTypefaceTask;

public final class TypefaceApplier {
    public final TextHelper request;
    public final int fontWeight;
    public final int fontStyle;
    public final WeakReference textViewRef;

    public TypefaceApplier(TextHelper request, int fontWeight, int fontStyle, WeakReference textViewRef) {
        this.request = request;
        this.fontWeight = fontWeight;
        this.fontStyle = fontStyle;
        this.textViewRef = textViewRef;
    }

    /**
     * Applying the typeface is dispatched to the main looper so the view is only touched on the UI
     * thread.
     */
    public final void applyOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(6, this));
    }

    public final void applyTypeface(Typeface typeface) {
        Typeface newTypeface = typeface;
        // On API 28+ an explicit weight is applied; -1 means no weight, and style bit 2 means
        // italic.
        if (Build.VERSION.SDK_INT >= 28 && this.fontWeight != -1) {
            int weight = this.fontWeight;
            boolean finalItalic = (this.fontStyle & 2) != 0;
            newTypeface = TypefaceFactory.create(typeface, weight, finalItalic);
        }
        TextHelper helper = this.request;
        // The result is dropped unless the helper still expects an async font.
        if (helper.asyncFontPending) {
            helper.fontTypeface = newTypeface;
            // A weak reference, so a collected view is skipped.
            TextView textView = (TextView) this.textViewRef.get();
            if (textView != null) {
                // An attached view gets the typeface through a posted task; a detached view is
                // updated immediately.
                if (textView.isAttachedToWindow()) {
                    textView.post(new SetTypefaceTask(textView, newTypeface, helper.style, 2));
                } else {
                    textView.setTypeface(newTypeface, helper.style);
                }
            }
        }
    }
}
