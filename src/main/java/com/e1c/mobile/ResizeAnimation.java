/*
 * Changes the layer panel's height on each frame, from endSize at time 0 to startSize at time 1.
 * When the panel is bottom-anchored, each frame also moves its Y and reports the move through
 * onPanelMoved. The two modes differ only in how Y is computed.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ResizeAnimation extends Animation {
    public final int endSize;
    public final int mode;
    public final float offsetY;
    public final LayoutHost layer;
    public final int startSize;

    public ResizeAnimation(final LayoutHost layer, final int startSize, final int endSize, final float offsetY,
                    final int mode) {
        super();
        this.mode = mode;
        this.layer = layer;
        this.startSize = startSize;
        this.endSize = endSize;
        this.offsetY = offsetY;
    }

    @Override
    public final void applyTransformation(final float interpolatedTime, final Transformation t) {
        switch (this.mode) {
            case 0:
                // For startSize 100, endSize 300 and time 0.25: 0.25 × (−200) = −50, giving 250.
                // The cast truncates toward zero.
                final int height = (int) (interpolatedTime * (this.startSize - this.endSize)) + this.endSize;
                final android.view.View view = this.layer.panel;
                LayoutHost.setViewSize(view, view.getLayoutParams().width, height);
                if (this.layer.bottomAnchored) {
                    // Y = offsetY − (height − endSize), so the bottom edge sits at offsetY +
                    // endSize. For offsetY 500, height 250 and endSize 300, Y is 550.
                    this.layer.panel.setY((float) this.offsetY - (float) (this.layer.panel.getHeight() - this.endSize));
                    LayoutHost.onPanelMoved(this.layer);
                }
                break;
            default:
                final int height1 = this.endSize + (int) (interpolatedTime * (this.startSize - this.endSize));
                final android.view.View view1 = this.layer.panel;
                LayoutHost.setViewSize(view1, view1.getLayoutParams().width, height1);
                if (this.layer.bottomAnchored) {
                    // Y = offsetY − height keeps the bottom edge at offsetY: a height of 250 gives
                    // a Y of 250.
                    this.layer.panel.setY((float) this.offsetY - (float) this.layer.panel.getHeight());
                    LayoutHost.onPanelMoved(this.layer);
                }
                break;
        }
    }
}
