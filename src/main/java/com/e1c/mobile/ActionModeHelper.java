package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import menu.ActionMenu;

/**
 * A floating action mode: its menu is shown in a toolbar (ActionModeBar) next to the content rect
 * that the callback reports for the anchor view.
 */
public final class ActionModeHelper extends ActionMode {
    public final App app;
    public final ActionMode.Callback callback;
    public final View anchor;
    public final ActionMenu menu;
    public ActionModeBar toolbar;
    public ToolbarVisibilityHelper visibilityHelper;
    public final int[] location = new int[2];
    public final int[] rootLocation = new int[2];
    public final int[] lastLocation = new int[2];
    public final Rect visibleRect = new Rect();
    public final Rect lastVisibleRect = new Rect();
    public final Rect contentRect = new Rect();
    public CharSequence title;
    public CharSequence subtitle;
    public View customView;
    public boolean finished;

    public ActionModeHelper(App app, ActionMode.Callback callback, View anchor) {
        this.app = app;
        this.callback = callback;
        this.anchor = anchor;
        this.menu = new ActionMenu(app);
        // Floating type: the menu shows in a toolbar by the content rect, not in an action bar.
        setType(TYPE_FLOATING);
    }

    @Override
    public void invalidate() {
        // The callback may change the menu, so the toolbar's items are rebuilt after it, and only
        // then is the toolbar placed. toolbar and visibilityHelper must be set first.
        callback.onPrepareActionMode(this, menu);
        toolbar.updateMenuItems();
        invalidateContentRect();
    }

    /**
     * Measures where the anchor is on screen, then places the toolbar there.
     */
    @Override
    public void invalidateContentRect() {
        measureAnchor();
        updatePosition();
    }

    /**
     * The anchor's location and visible rect, both in screen coordinates; an anchor with no
     * visible part has an empty visible rect.
     */
    public void measureAnchor() {
        anchor.getLocationOnScreen(location);
        // getGlobalVisibleRect gives root-view coordinates. Offsetting by the root's screen
        // location makes them screen coordinates, like location. For example, with the root at (0,
        // 48), a visible top of 100 becomes 148.
        anchor.getRootView().getLocationOnScreen(rootLocation);
        if (anchor.getGlobalVisibleRect(visibleRect))
            visibleRect.offset(rootLocation[0], rootLocation[1]);
        else
            visibleRect.setEmpty();
    }

    /**
     * Places the toolbar by the content rect, in screen coordinates, from the anchor's location
     * and visible rect as last measured; it is hidden while the rect lies outside the visible rect.
     */
    public void updatePosition() {
        // The callback reports the rect relative to the anchor; without it the whole anchor is
        // used.
        if (callback instanceof App.IActionModeCallback2)
            ((App.IActionModeCallback2) callback).onGetContentRect(this, anchor, contentRect);
        else
            contentRect.set(0, 0, anchor.getWidth(), anchor.getHeight());
        // From anchor to screen coordinates: an anchor at (10, 200) with a rect of (0, 0, 50, 20)
        // gives (10, 200, 60, 220).
        contentRect.offset(location[0], location[1]);
        // Out of bounds when the content rect does not meet the anchor's visible part, which is
        // empty when nothing of the anchor shows.
        visibilityHelper.outOfBounds = !Rect.intersects(contentRect, visibleRect);
        toolbar.contentRect.set(contentRect);
        visibilityHelper.update();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus and bounds both feed the same helper, which decides from all its flags at once.
        visibilityHelper.windowFocused = hasFocus;
        visibilityHelper.update();
    }

    @Override
    public void finish() {
        // The callback's onDestroyActionMode runs once, however often finish is called.
        if (finished)
            return;
        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(app.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(app.getString(resId));
    }

    @Override
    public void setCustomView(View view) {
        customView = view;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater on each call, bound to the app context.
        return new MenuInflater(app);
    }
}
