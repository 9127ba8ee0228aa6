/*
 * Stand-in for the native core's side of UIEdit: each call is recorded in the Journal. The core's toolbar items
 * for a field are what a test gives it (none otherwise).
 */
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(className = "com.e1c.mobile.UIEdit", isInAndroidSdk = false)
public class ShadowUIEdit extends ShadowTextView {
    public static String[] menuItemTitles;
    public static int[] menuItemIds;

    @Implementation
    protected static void notifyTextChanged(long handle, String text, int start, int before) {
        Journal.record("UIEdit.notifyTextChanged", handle, text, start, before);
    }

    @Implementation
    protected static void notifySelectionChanged(long handle, int selectionStart, int selectionEnd, int composingLength) {
        Journal.record("UIEdit.notifySelectionChanged", handle, selectionStart, selectionEnd, composingLength);
    }

    @Implementation
    protected static void onMenuItemSelected(int id, long handle) {
        Journal.record("UIEdit.onMenuItemSelected", id, handle);
    }

    @Implementation
    protected static String[] getMenuItemTitles(long handle) {
        Journal.record("UIEdit.getMenuItemTitles", handle);
        return menuItemTitles;
    }

    @Implementation
    protected static int[] getMenuItemIds(long handle) {
        Journal.record("UIEdit.getMenuItemIds", handle);
        return menuItemIds;
    }
}
