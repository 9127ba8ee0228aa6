package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads a drawable resource in the context's theme.
 */
public final class Drawables {
    public static Drawable getDrawable(Context context, int id) {
        // Context.getDrawable applies the context's theme; an unknown id throws
        // Resources.NotFoundException.
        return context.getDrawable(id);
    }
}
