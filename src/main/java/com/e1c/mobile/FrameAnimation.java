/*
 * Plays a bitmap sequence by pushing the frame for the current time into a UIView as its content
 * image. frameTimes holds ascending boundary times in milliseconds within the animation's
 * duration, and frames is indexed by how many boundaries have passed.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public final class FrameAnimation extends Animation implements TimedAnimator {
    public Bitmap[] frames;
    public int[] frameTimes;
    public int currentFrame;

    public UIView view;

    public FrameAnimation() {
        super();
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The index counts the times that lie strictly before the elapsed time. With frameTimes
        // 100, 200, 300, a 400 ms duration and progress 0.5, the elapsed time is 200 and the index
        // is 1.
        int frameTime = (int)(getDuration()*interpolatedTime);
        int frameIndex = 0;

        for (int time : frameTimes) {
            if (time < frameTime)
                ++frameIndex;
            else
                break;
        }

        // The view is updated only when the index changes.
        if (frameIndex != currentFrame) {
            currentFrame = frameIndex;
            Bitmap bitmap = frames[currentFrame];

            view.setContentImage(bitmap);
        }
    }

    @Override
    public void setTime(long currentTime) {

    }

    @Override
    public int getFlags() {
        return 128;
    }

    @Override
    public void finish(AnimationSet animations, boolean completed) {
    }

    /**
     * Only images change, never bounds or the matrix.
     */
    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
