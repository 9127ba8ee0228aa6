package com.e1c.mobile;

import android.text.TextUtils;
import android.view.MenuItem;

/**
 * How a toolbar item is shown.
 */
public final class MenuItemHelper {
    private MenuItemHelper() {
    }

    /** An item with an icon and no title is shown by its icon alone. */
    public static boolean isIconItem(MenuItem item) {
        // An item with both a title and an icon is shown as text.
        return TextUtils.isEmpty(item.getTitle()) && item.getIcon() != null;
    }
}
