package app.widget;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Built with a null base context, so any delegated Context call fails until a base exists.
 */
public abstract class ThemeContextWrapper extends ContextWrapper {
    public static final Object placeholder = null;

    protected ThemeContextWrapper() {
        super(null);
    }

    public static void ensureThemeResources(Context context) {
        if (!(context.getResources() instanceof ResourcesWrapperBase)) {
            context.getResources();
            int level = ResourceFlags.level;
        }
    }
}
