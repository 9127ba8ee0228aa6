package com.e1c.mobile;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Arrays;

/**
 * Before each draw, compares the anchor's screen position and visible rectangle with the last
 * values and moves the window only when one of them has changed.
 */
public final class PreDrawLayoutListener implements ViewTreeObserver.OnPreDrawListener 
{
    public final ActionModeHelper holder;

    public PreDrawLayoutListener(ActionModeHelper instance) 
	{
        holder = instance;
    }

    @Override
    public boolean onPreDraw() 
	{
        View view = holder.anchor;
        view.getLocationOnScreen(holder.location);
        view.getRootView().getLocationOnScreen(holder.rootLocation);
        // The visible rectangle is offset by the root view's screen location so that it can be
        // compared in screen coordinates; it is empty when no part of the anchor is visible.
        if (view.getGlobalVisibleRect(holder.visibleRect))
            holder.visibleRect.offset(holder.rootLocation[0], holder.rootLocation[1]);
        else
            holder.visibleRect.setEmpty();

        if (!Arrays.equals(holder.location, holder.lastLocation) ||
                !holder.visibleRect.equals(holder.lastVisibleRect)) {
            holder.updatePosition();
            holder.lastLocation[0] = holder.location[0];
            holder.lastLocation[1] = holder.location[1];
            holder.lastVisibleRect.set(holder.visibleRect);
        }
        // Returning true never cancels the draw.
        return true;
    }
}
