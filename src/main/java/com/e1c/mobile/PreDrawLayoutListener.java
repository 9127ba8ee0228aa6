/*
 * Before each draw, remeasures the helper's anchor and repositions it when its location or visible
 * rectangle differs from the last values seen. It then stores the new values as the last ones.
 */
package com.e1c.mobile;

import android.view.ViewTreeObserver;

import java.util.Arrays;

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
        holder.measureAnchor();

        if (!Arrays.equals(holder.location, holder.lastLocation) ||
                !holder.visibleRect.equals(holder.lastVisibleRect)) {
            holder.updatePosition();
            holder.lastLocation[0] = holder.location[0];
            holder.lastLocation[1] = holder.location[1];
            holder.lastVisibleRect.set(holder.visibleRect);
        }
        // Returning true lets the draw go ahead.
        return true;
    }
}
