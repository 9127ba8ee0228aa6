/*
 * Changes the layer panel's width on each frame, from endWidth at time 0 to startWidth at time 1,
 * and places the panel and its collapsed and expanded content. In right-to-left layout the panel
 * stays at startX and both content views at 0. Otherwise the panel's right edge is held at endX
 * and the content views are offset from the panel's right edge. The two modes differ only in which
 * width each content view is offset by.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SlideAnimation extends Animation {
    public final LayoutHost layer;
    public final int endWidth;
    public final int mode;
    public final int startWidth;
    public final float endX;
    public final float startX;

    public SlideAnimation(final LayoutHost layer, final int startW, final int endW, final float startX,
                   final float endX, final int mode) {
        super();
        this.mode = mode;
        this.layer = layer;
        this.startWidth = startW;
        this.endWidth = endW;
        this.startX = startX;
        this.endX = endX;
    }

    @Override
    public final void applyTransformation(final float interpolatedTime, final Transformation t) {
        switch (this.mode) {
            case 0:
                // For startWidth 200, endWidth 56 and time 0.5: 0.5 × 144 = 72, plus 56 gives 128.
                final int width = (int) (interpolatedTime * (this.startWidth - this.endWidth)) + this.endWidth;
                final android.view.View view = this.layer.panel;
                LayoutHost.setViewSize(view, width, view.getLayoutParams().height);
                final boolean reversed = this.layer.isRtl();
                if (reversed) {
                    this.layer.panel.setX(this.startX);
                    this.layer.collapsedContent.setX(0.0f);
                    this.layer.expandedContent.setX(0.0f);
                } else {
                    // X = endX − width keeps the right edge at endX; getWidth returns the width
                    // from the last layout.
                    this.layer.panel.setX(this.endX - this.layer.panel.getWidth());
                    // For a panel width of 128, endWidth 56 and startWidth 200, collapsed content
                    // sits at 72 and expanded content at −72.
                    this.layer.collapsedContent.setX(this.layer.panel.getWidth() - this.endWidth);
                    this.layer.expandedContent.setX(this.layer.panel.getWidth() - this.startWidth);
                }
                break;
            default:
                final int newWidth = (int) (interpolatedTime * (this.startWidth - this.endWidth)) + this.endWidth;
                final android.view.View view1 = this.layer.panel;
                LayoutHost.setViewSize(view1, newWidth, view1.getLayoutParams().height);
                final boolean isReversed = this.layer.isRtl();
                if (isReversed) {
                    this.layer.panel.setX(this.startX);
                    this.layer.collapsedContent.setX(0.0f);
                    this.layer.expandedContent.setX(0.0f);
                } else {
                    this.layer.panel.setX(this.endX - this.layer.panel.getWidth());
                    // This mode swaps the two offsets of mode 0, putting collapsed content at
                    // width − startWidth and expanded content at width − endWidth.
                    this.layer.collapsedContent.setX(this.layer.panel.getWidth() - this.startWidth);
                    this.layer.expandedContent.setX(this.layer.panel.getWidth() - this.endWidth);
                }
                break;
        }
    }
}
