package com.e1c.mobile;

import android.view.MenuItem;

/**
 * Hands a toolbar item click to the action mode's callback.
 */
public final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
    public final ActionModeHelper mode;

    public MenuItemClickHandler(ActionModeHelper mode) {
        this.mode = mode;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The callback's result is returned as whether the click was handled.
        return mode.callback.onActionItemClicked(mode, item);
    }
}
