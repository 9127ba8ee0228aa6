package compat;

import android.content.ClipDescription;
import android.os.PersistableBundle;

/**
 * Marks a clip as sensitive, so the system does not show its content (Android 13 and later).
 */
public final class SensitiveFlag {
    public static void apply(PersistableBundle extras) {
        // The system reads this key from the clip description's extras.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
    }
}
