/*
 * Lays out its children as a LinearLayout that, while its LayoutHost is in sliding mode, is
 * measured at the host's collapsed width and keeps every touch from reaching its children.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public final class ContainerLayout extends LinearLayout {

    public final LayoutHost owner;

    public ContainerLayout(LayoutHost owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(LayoutHost.isSlidingMode(owner) ? MeasureSpec.makeMeasureSpec(owner.collapsedSize.width, MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
    }

    // called before onTouchEvent()
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of the touch stream to this layout's onTouchEvent instead
        // of its children.
        return LayoutHost.isSlidingMode(owner);
    }
}
