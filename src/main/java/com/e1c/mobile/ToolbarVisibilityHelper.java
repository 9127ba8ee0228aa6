package com.e1c.mobile;

/**
 * Shows the action-mode toolbar only while nothing asks to hide it: no hide request, the anchor
 * not moving, the content rect in view and the window focused.
 */
public final class ToolbarVisibilityHelper {
    public final ActionModeBar toolbar;
    public boolean hideRequested;
    public boolean moving;
    public boolean outOfBounds;
    public boolean windowFocused;
    public boolean active;

    public ToolbarVisibilityHelper(ActionModeBar toolbar) {
        this.toolbar = toolbar;
    }

    public void update() {
        // While inactive, changes to the flags have no effect on the toolbar.
        if (!active)
            return;
        // Any single reason is enough to hide the toolbar.
        if (hideRequested || moving || outOfBounds || !windowFocused)
            toolbar.hide();
        else
            toolbar.show();
    }
}
