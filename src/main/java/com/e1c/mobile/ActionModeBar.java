package com.e1c.mobile;

import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

import menu.ActionMenu;

/**
 * The floating toolbar of an action mode: the visible menu items in a popup by the content rect.
 * It follows layout changes of the window.
 */
public final class ActionModeBar {
    public final Window window;
    public final LayoutHost popup;
    public final Rect contentRect = new Rect();
    public final View.OnLayoutChangeListener layoutChangeListener;
    public ActionMenu menu;
    public MenuItem.OnMenuItemClickListener menuItemClickListener;

    public ActionModeBar(App app, Window window, UIView root) {
        this.window = window;
        this.popup = new LayoutHost(app, root);
        // Re-places the popup only while it is up. The remembered rect is emptied first, so the
        // new layout is not measured against the old one.
        this.layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!popup.dismissed && !popup.hidden) {
                popup.previousContentRect.setEmpty();
                show();
            }
        };
        // The listener stays on the decor view for as long as this bar does not remove it.
        window.getDecorView().addOnLayoutChangeListener(layoutChangeListener);
    }

    public void updateMenuItems() {
        ArrayList<MenuItem> visible = new ArrayList<>();
        // Only visible items go to the popup, in menu order; menu must be set first.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                visible.add(menu.getItem(i));
        popup.layoutMenuItems(visible, menuItemClickListener);
    }

    public void show() {
        popup.show(contentRect);
    }

    public void hide() {
        popup.hide();
    }
}
