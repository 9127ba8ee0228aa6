/*
 * Groups per-property animations (alpha, background and border color, bounds, position, rotation,
 * scale, frame sequence) on one view as a single Android AnimationSet, keeping at most one child
 * per animation class whenever their flags overlap. The static create* methods build a child whose
 * start value is either passed in or taken from the in-flight value of a running child of the same
 * kind, and the static addAnimation configures its timing and attaches it to the view's set. While
 * a property is animating, the set*2 and setScale setters write into the saved fields instead of
 * the view, and the remove* methods write those fields back when the child is dropped. The
 * animationFlags bitmask records which kinds are running and caches the willChange* answers, which
 * are recomputed lazily after children come and go.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.RotateAnimation2;
import com.e1c.mobile.ScaleAnimation;
import com.e1c.mobile.IView;
import com.e1c.mobile.AlphaAnimation2;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;
import com.e1c.mobile.BackgroundColorAnimation;
import com.e1c.mobile.BorderColorAnimation;
import com.e1c.mobile.BoundsAnimation;
import com.e1c.mobile.FrameAnimation;
import com.e1c.mobile.TimedAnimator;
import com.e1c.mobile.PositionAnimation2;

import java.util.Iterator;
import java.util.List;

import interpolator.CustomInterpolator;

public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {
    /**
     * Shared by every animation this class configures; addAnimation picks one by index 0 to 3, and
     * any other index gets customInterpolator.
     */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final CustomInterpolator customInterpolator = new CustomInterpolator();

    /**
     * Scratch objects reused by createBoundsAnimation and createPositionAnimation to avoid an
     * allocation per call; each of those calls overwrites their contents.
     */
    public static final RectF tempBounds = new RectF();
    public static final PointF tempPosition = new PointF();

    /**
     * The view this set belongs to; addAnimation attaches the set to it, and the remove* methods
     * write saved values back into it.
     */
    public final IView view;
    // Bits 0x01..0x40: running alpha, background color, border color, bounds, position, rotation, scale.
    // 0x80 / 0x200 mark the cached 0x400 (transformation matrix) / 0x1000 (bounds) results as stale;
    // 0x100 / 0x800 are the same pair for TimedAnimator.isStatic().
    public int animationFlags;

    /**
     * The saved* fields hold the value a property should take once its animation is removed;
     * addAnimation captures alpha, rotation and scale from the view, while setters store new
     * values here during an animation.
     */
    public float savedAlpha;
    /**
     * Unlike alpha, rotation and scale, the color, bounds and position fields are written only by
     * the matching set*2 setters, not captured in addAnimation, so a remove* call restores
     * whatever the last deferred setter stored.
     */
    public int backgroundColor;
    public int borderColor;
    public float boundsLeft, boundsTop, boundsRight, boundsBottom;
    public float positionX, positionY;
    public float savedRotation;
    public float savedScaleX, savedScaleY;

    /**
     * The frame-sequence child managed by setFrameAnimation, kept so that a later call with null
     * frames can find and remove it.
     */
    public FrameAnimation frameAnimation;

    /**
     * With usePrevAnimation the passed alpha1 is ignored: the new animation starts from the
     * running alpha child's currentAlpha, or from the view's alpha if none runs. Example: a 0 to 1
     * fade halfway at 0.5, replaced by a fade to 0, starts at 0.5 instead of jumping. The view's
     * animation must be null or an instance of this class, or the cast throws.
     */
    public static Animation createAlphaAnimation(final boolean usePrevAnimation, float alpha1, final float alpha2, final View view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            AlphaAnimation2 anim;
            if (set != null && (anim = (AlphaAnimation2) set.findAnimation(0x01, AlphaAnimation2.class)) != null) {
                alpha1 = anim.currentAlpha;
            } else {
                alpha1 = view.getAlpha();
            }
        }
        final AlphaAnimation2 anim = new AlphaAnimation2();
        anim.fromAlpha = alpha1;
        anim.currentAlpha = alpha1;
        anim.toAlpha = alpha2;
        // With fillBefore off, Android does not apply the start value during the start offset, so
        // the view keeps its look until the delay passes.
        anim.setFillBefore(false);
        return anim;
    }

    /**
     * Same continuation rule as createAlphaAnimation, reading the running child's currentColor or
     * else the view's current background color.
     */
    public static Animation createBackgroundColorAnimation(boolean usePrevAnimation, int backgroundColor1, final int backgroundColor2, final IView view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            BackgroundColorAnimation anim;
            if (set != null && (anim = (BackgroundColorAnimation) set.findAnimation(0x02, BackgroundColorAnimation.class)) != null) {
                backgroundColor1 = anim.currentColor;
            } else {
                backgroundColor1 = view.getBackgroundColor();
            }
        }
        return new BackgroundColorAnimation(backgroundColor1, backgroundColor2, view);
    }

    /**
     * Same continuation rule, using the border color child under flag 0x04 or else the view's
     * border color.
     */
    public static Animation createBorderColorAnimation(boolean usePrevAnimation, int borderColor1, final int borderColor2, final IView view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            BorderColorAnimation anim;
            if (set != null && (anim = (BorderColorAnimation) set.findAnimation(0x04, BorderColorAnimation.class)) != null) {
                borderColor1 = anim.currentColor;
            } else {
                borderColor1 = view.getBorderColor();
            }
        }
        return new BorderColorAnimation(borderColor1, borderColor2, view);
    }

    /**
     * With usePrevAnimation all four start edges come from the running bounds child's current
     * rectangle, or from the view's bounds read into tempBounds; the end edges are used as given.
     */
    public static Animation createBoundsAnimation(boolean usePrevAnimation, float left1, float top1, float right1, float bottom1, final float left2, final float top2, final float right2, final float bottom2, final IView view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            RectF bounds = tempBounds;
            BoundsAnimation anim;
            if (set != null && (anim = (BoundsAnimation) set.findAnimation(0x08, BoundsAnimation.class)) != null) {
                left1 = anim.currentLeft;
                top1 = anim.currentTop;
                right1 = anim.currentRight;
                bottom1 = anim.currentBottom;
            } else {
                view.getBounds(bounds);
                left1 = bounds.left;
                top1 = bounds.top;
                right1 = bounds.right;
                bottom1 = bounds.bottom;
            }
        }
        final BoundsAnimation anim = new BoundsAnimation();
        // Chained assignment seeds both the from and current edges, so findAnimation callers see a
        // valid current rectangle before the first frame runs.
        anim.fromLeft = anim.currentLeft = left1;
        anim.fromTop = anim.currentTop = top1;
        anim.fromRight = anim.currentRight = right1;
        anim.fromBottom = anim.currentBottom = bottom1;
        anim.toLeft = left2;
        anim.toTop = top2;
        anim.toRight = right2;
        anim.toBottom = bottom2;
        anim.view = view;
        anim.setFillBefore(false);
        return anim;
    }

    /**
     * Parameters arrive as start x, end x, start y, end y; with usePrevAnimation both starts come
     * from the running position child or from the view position read into tempPosition.
     */
    public static Animation createPositionAnimation(boolean usePrevAnimation, float x1, float x2, float y1, final float y2, final IView view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            PositionAnimation2 anim;
            PointF position = tempPosition;
            if (set != null && (anim = (PositionAnimation2) set.findAnimation(0x10, PositionAnimation2.class)) != null) {
                x1 = anim.currentX;
                y1 = anim.currentY;
            } else {
                view.getPosition(position);
                x1 = position.x;
                y1 = position.y;
            }
        }
        final PositionAnimation2 anim = new PositionAnimation2();
        anim.fromX = x1;
        anim.fromY = y1;
        anim.currentX = x1;
        anim.currentY = y1;
        anim.toX = x2;
        anim.toY = y2;
        anim.view = view;
        anim.setFillBefore(false);
        return anim;
    }

    /**
     * The view must also implement IView, because the animation stores it through a cast; the
     * start angle continues from the running rotation child's currentDegrees when asked.
     */
    public static Animation createRotateAnimation(boolean usePrevAnimation, float startAngle, final float degrees, final View view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            RotateAnimation2 anim;
            if (set != null && (anim = (RotateAnimation2) set.findAnimation(0x20, RotateAnimation2.class)) != null) {
                startAngle = anim.currentDegrees;
            } else {
                startAngle = view.getRotation();
            }
        }
        final RotateAnimation2 anim = new RotateAnimation2();
        anim.factor = 1.0F;
        anim.view = (IView) view;
        anim.fromDegrees = startAngle;
        anim.currentDegrees = startAngle;
        anim.toDegrees = degrees;
        anim.setFillBefore(false);
        return anim;
    }

    /**
     * Takes start and end per axis; with usePrevAnimation both starts come from the running scale
     * child's current values or the view's scaleX and scaleY.
     */
    public static Animation createScaleAnimation(boolean usePrevAnimation, float startX, final float endX, float startY, final float endY, final View view) {
        if (usePrevAnimation) {
            AnimationSet set = (AnimationSet) view.getAnimation();
            ScaleAnimation anim;
            if (set != null && (anim = (ScaleAnimation) set.findAnimation(0x40, ScaleAnimation.class)) != null) {
                startX = anim.currentX;
                startY = anim.currentY;
            } else {
                startX = view.getScaleX();
                startY = view.getScaleY();
            }
        }
        final ScaleAnimation anim = new ScaleAnimation();
        anim.factor = 1.0F;
        anim.view = (IView) view;
        anim.fromX = startX;
        anim.currentX = startX;
        anim.toX = endX;
        anim.fromY = startY;
        anim.currentY = startY;
        anim.toY = endY;
        anim.setFillBefore(false);
        return anim;
    }

    /**
     * The animation must be a TimedAnimator. A negative count repeats forever; otherwise it is
     * Android's repeat count, so count 2 with oscillate plays forward, back, forward. The child
     * joins the view's existing set of this class, or a new set that replaces any other animation
     * on the view.
     */
    public static void addAnimation(IView view, Animation anim, long duration, long delay, int count, boolean oscillate, int interpolator, long timeMS) {
        View v = (View) view;
        Animation base = v.getAnimation();
        boolean merge = base != null && base instanceof AnimationSet;
        ((TimedAnimator) anim).setTime(timeMS);
        anim.setDuration(duration);
        anim.setStartOffset(delay);
        anim.setRepeatCount(count < 0 ? Animation.INFINITE : count);
        anim.setRepeatMode(oscillate ? Animation.REVERSE : Animation.RESTART);
        anim.setInterpolator(interpolator == 0 ? linearInterpolator :
                interpolator == 1 ? accelerateInterpolator :
                        interpolator == 2 ? decelerateInterpolator :
                                interpolator == 3 ? accelerateDecelerateInterpolator :
                                        customInterpolator);
        AnimationSet animSet;
        if (!merge) {
            animSet = new AnimationSet(view);
        } else {
            animSet = (AnimationSet) base;
        }
        // The set becomes the listener before the child is added, so a natural end reaches
        // onAnimationEnd, which removes the child from this set.
        anim.setAnimationListener(animSet);
        // This instance call replaces any same-class child, attaches the set to the view and
        // starts the animation.
        animSet.addAnimation(anim);
    }

    /**
     * While an alpha child runs, the new value only goes into savedAlpha and reaches the view when
     * removeAlphaAnimation writes it back.
     */
    public static void setAlpha2(final View view, float alpha) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x01) != 0) {
            set.savedAlpha = alpha;
        } else {
            // On API 24-25 a translucent view gets a hardware layer on its parent
            // when some sibling lies partly off the screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                    && alpha < 1) {
                // Children are checked from last to first in screen coordinates; the first one
                // whose left edge is negative or whose right edge reaches the screen width
                // switches the parent to a hardware layer. Example: screen width 1080, child at x
                // 900 with width 200 gives 1100 >= 1080. A parent that already has a layer is left
                // alone.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null && parent.getLayerType() == View.LAYER_TYPE_NONE) {
                    final int childCount = parent.getChildCount();
                    final int[] location = new int[2];
                    final int screenWidth = Utils.getScreenSize().x;
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child = parent.getChildAt(i);
                        child.getLocationOnScreen(location);
                        if (location[0] < 0 || child.getWidth() + location[0] >= screenWidth) {
                            parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            break;
                        }
                    }
                }
            }
            view.setAlpha(alpha);
        }
    }

    /**
     * While a background color child runs with no start offset, the view is set to the child's
     * in-flight color; with a delay the view is left untouched. In both cases the requested color
     * is parked for removeBackgroundColorAnimation.
     */
    public static void setBackgroundColor2(final View view, final int color) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x02) != 0) {
            BackgroundColorAnimation anim = (BackgroundColorAnimation) set.findAnimation(0x02, BackgroundColorAnimation.class);
            if (anim.getStartOffset() == 0) {
                ((IView) view).setBackgroundColor(anim.currentColor);
            }
            set.backgroundColor = color;
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Same deferral as setBackgroundColor2, for the border color child under flag 0x04.
     */
    public static void setBorderColor2(final View view, final int color) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x04) != 0) {
            BorderColorAnimation anim = (BorderColorAnimation) set.findAnimation(0x04, BorderColorAnimation.class);
            if (anim.getStartOffset() == 0) {
                ((IView) view).setBorderColor(anim.currentColor);
            }
            set.borderColor = color;
        } else {
            ((IView) view).setBorderColor(color);
        }
    }

    /**
     * Same deferral for bounds: with no start offset the view is set to the child's current
     * rectangle, and the requested edges wait in the bounds fields.
     */
    public static void setBounds2(final View view, float left, float top, float right, float bottom) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x08) != 0) {
            BoundsAnimation anim = (BoundsAnimation) set.findAnimation(0x08, BoundsAnimation.class);
            if (anim.getStartOffset() == 0) {
                ((IView) view).setBounds(anim.currentLeft, anim.currentTop, anim.currentRight, anim.currentBottom);
            }
            set.boundsLeft = left;
            set.boundsTop = top;
            set.boundsRight = right;
            set.boundsBottom = bottom;
        } else {
            ((IView) view).setBounds(left, top, right, bottom);
        }
    }

    /**
     * Same deferral for position, storing the request in positionX and positionY.
     */
    public static void setPosition2(final View view, float x, float y) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x10) != 0) {
            PositionAnimation2 anim = (PositionAnimation2) set.findAnimation(0x10, PositionAnimation2.class);
            if (anim.getStartOffset() == 0) {
                ((IView) view).setPosition(anim.currentX, anim.currentY);
            }
            set.positionX = x;
            set.positionY = y;
        } else {
            ((IView) view).setPosition(x, y);
        }
    }

    /**
     * While a rotation child runs, only savedRotation changes; the view keeps the neutral rotation
     * that addAnimation set.
     */
    public static void setRotation2(final View view, float rotation) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x20) != 0) {
            set.savedRotation = rotation;
        } else {
            view.setRotation(rotation);
        }
    }

    /**
     * While a scale child runs, both axes go into the saved scale fields and the view stays at the
     * neutral scale that addAnimation set.
     */
    public static void setScale(final View view, float scaleX, float scaleY) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null && (set.animationFlags & 0x40) != 0) {
            set.savedScaleX = scaleX;
            set.savedScaleY = scaleY;
        } else {
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
        }
    }

    /**
     * Makes sure the view has a started set of this class, creating one or restarting an ended
     * one, before adding or removing the frame child.
     */
    public static void setFrameAnimation(UIView view, Bitmap[] frames, int[] durations) {
        Animation base = view.getAnimation();
        AnimationSet set;
        if (base == null || !(base instanceof AnimationSet)) {
            set = new AnimationSet(view);
            view.setAnimation(set);
            set.start();
        } else {
            set = (AnimationSet) base;
            if (set.hasEnded()) {
                set.start();
            }
        }

        // Non-null frames build an endlessly restarting linear frame child; durations must be
        // non-null and is rewritten in place, so the caller's array changes.
        if (frames != null) {
            FrameAnimation anim = new FrameAnimation();
            anim.view = view;
            anim.frames = frames;
            anim.frameTimes = durations;
            anim.setFillAfter(false);
            anim.setStartOffset(0);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            anim.setInterpolator(linearInterpolator);
            // frame durations become cumulative end times
            int duration = 0;
            for (int i = 0, length = durations.length; i < length; i++) {
                duration += durations[i];
                durations[i] = duration;
            }
            anim.setDuration(duration);
            anim.start();
            set.frameAnimation = anim;
            // If the new child's flags overlap a running one, addAnimation drops the older child
            // of the same class first.
            set.addAnimation(anim);
        } else if (set.frameAnimation != null) {
            // Removal goes through removeAnimation alone, so no finish call is made for the frame
            // child.
            set.removeAnimation(set.frameAnimation);
            set.frameAnimation = null;
        }
    }

    /**
     * Returns the removed child's time value, or 0 when the view has no set or no alpha child.
     * removeAnimation detaches the listener, so onAnimationEnd does not fire for it, and
     * savedAlpha is written straight to the view.
     */
    public static long removeAlphaAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            AlphaAnimation2 anim = (AlphaAnimation2) set.findAnimation(0x01, AlphaAnimation2.class);
            if (anim != null) {
                set.removeAnimation(anim);
                ((View) set.view).setAlpha(set.savedAlpha);
                return anim.time;
            }
        }
        return 0;
    }

    /**
     * Same pattern: the parked backgroundColor is written back and the child's time is returned.
     */
    public static long removeBackgroundColorAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BackgroundColorAnimation anim = (BackgroundColorAnimation) set.findAnimation(0x02, BackgroundColorAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBackgroundColor(set.backgroundColor);
                return anim.time;
            }
        }
        return 0;
    }

    public static long removeBorderColorAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BorderColorAnimation anim = (BorderColorAnimation) set.findAnimation(0x04, BorderColorAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBorderColor(set.borderColor);
                return anim.time;
            }
        }
        return 0;
    }

    /**
     * Same pattern for bounds, restoring the four parked edges.
     */
    public static long removeBoundsAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            BoundsAnimation anim = (BoundsAnimation) set.findAnimation(0x08, BoundsAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setBounds(set.boundsLeft, set.boundsTop, set.boundsRight, set.boundsBottom);
                return anim.time;
            }
        }
        return 0;
    }

    public static long removePositionAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            PositionAnimation2 anim = (PositionAnimation2) set.findAnimation(0x10, PositionAnimation2.class);
            if (anim != null) {
                set.removeAnimation(anim);
                set.view.setPosition(set.positionX, set.positionY);
                return anim.time;
            }
        }
        return 0;
    }

    public static long removeRotateAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            RotateAnimation2 anim = (RotateAnimation2) set.findAnimation(0x20, RotateAnimation2.class);
            if (anim != null) {
                set.removeAnimation(anim);
                ((View) set.view).setRotation(set.savedRotation);
                return anim.time;
            }
        }
        return 0;
    }

    /**
     * Same pattern for scale, restoring both saved axes.
     */
    public static long removeScaleAnimation(final IView view) {
        AnimationSet set = (AnimationSet) view.getAnimation();
        if (set != null) {
            ScaleAnimation anim = (ScaleAnimation) set.findAnimation(0x40, ScaleAnimation.class);
            if (anim != null) {
                set.removeAnimation(anim);
                final View v = (View) set.view;
                v.setScaleX(set.savedScaleX);
                v.setScaleY(set.savedScaleY);
                return anim.time;
            }
        }
        return 0;
    }

    /**
     * Passing false means children do not share the set's interpolator, so each keeps the one
     * assigned in the static addAnimation.
     */
    public AnimationSet(final IView iface) {
        super(false);
        this.view = iface;
    }

    /**
     * The bit test skips the list scan when no child of that kind runs. Matching is on exact
     * class, so a subclass does not match, and the first match wins.
     */
    public final Animation findAnimation(int flags, Class<?> clazz) {
        if ((animationFlags & flags) != 0) {
            List<Animation> animations = getAnimations();
            for (final Animation animation : animations) {
                if (clazz.equals(animation.getClass()))
                    return animation;
            }
        }
        return null;
    }

    @Override
    public final void addAnimation(final Animation animation) {
        // A null animation is ignored; any other must be a TimedAnimator, or the cast throws.
        if (animation == null) return;

        TimedAnimator anim = (TimedAnimator) animation;
        int flags = anim.getFlags();
        Class<?> clazz = animation.getClass();
        // A previous child of the same class is dropped only when its kind's flag bit is set; it
        // is finished with false, unlike the true used on a natural end.
        if ((animationFlags & flags) != 0) {
            Animation existAnimation;
            Iterator<Animation> iterator = getAnimations().iterator();
            while (iterator.hasNext()) {
                if (clazz.equals((existAnimation = iterator.next()).getClass())) {
                    removeAnimation(existAnimation);
                    ((TimedAnimator) existAnimation).finish(this, false);
                    break;
                }
            }
        }

        // The animation drives alpha from a neutral value, so the view's own alpha is parked in
        // savedAlpha and reset to 1.
        if ((flags & 0x01) != 0) {
            final View v = (View) view;
            float alpha = v.getAlpha();
            savedAlpha = alpha;
            if (alpha != 1f) {
                v.setAlpha(1f);
            }
        } else if ((flags & 0x20) != 0) {
            // Rotation is parked in savedRotation and reset to 0. The else-if chain means an
            // animation whose flags hold several of these bits has only the first one captured.
            final View v = (View) view;
            float rotation = v.getRotation();
            savedRotation = rotation;
            if (rotation != 0) {
                v.setRotation(0);
            }
        } else if ((flags & 0x40) != 0) {
            // Scale is parked and both axes reset to 1.
            final View v = (View) view;
            float scaleX = v.getScaleX();
            float scaleY = v.getScaleY();
            savedScaleX = scaleX;
            savedScaleY = scaleY;
            if (scaleX != 1 || scaleY != 1) {
                v.setScaleX(1);
                v.setScaleY(1);
            }
        }

        animationFlags |= flags;
        super.addAnimation(animation);
        // If the cached matrix answer is false, a child that changes the matrix could make it
        // true, so the stale bit 0x80 is set; a cached true cannot change by adding, so nothing is
        // marked.
        if ((animationFlags & 0x400) == 0) {
            if ((animation.willChangeTransformationMatrix()))
                animationFlags |= 0x80;
        }
        // Same rule for the bounds cache: 0x200 is marked stale only while 0x1000 is clear.
        if ((animationFlags & 0x1000) == 0) {
            if ((animation.willChangeBounds()))
                animationFlags |= 0x200;
        }
        // Same rule for the isStatic pair, setting 0x100 only while 0x800 is clear.
        if ((animationFlags & 0x800) == 0) {
            if (anim.isStatic())
                animationFlags |= 0x100;
        }
        // Reattaching only when needed keeps an already-attached set in place.
        if (view.getAnimation() != this) {
            view.setAnimation(this);
        }
        animation.start();
    }

    /**
     * With none of the low eight flag bits set, the view's animation is cleared at once. Otherwise
     * every child is removed from last to first, so index-based removal skips none, and each is
     * finished with false; the view is cleared only if the list ended up empty.
     */
    @Override
    public final void cancel() {
        boolean cancelAnimation = (animationFlags & 0xff) == 0;
        if (!cancelAnimation) {
            Animation animation;
            List<Animation> animations = getAnimations();
            for (int i = animations.size() - 1; i >= 0; i--) {
                if ((animation = animations.get(i)) != null) {
                    if ((animation = animations.get(i)) != null) {
                        if ((animation = animations.get(i)) != null) {
                            removeAnimation(animation);
                            ((TimedAnimator) animation).finish(this, false);
                        }
                    }
                }
            }
            cancelAnimation = animations.size() == 0;
        }
        if (cancelAnimation) {
            final View v = (View) view;
            v.clearAnimation();
        }
    }

    /**
     * Keeps the final transformation on screen while any low-byte flag bit is set, and releases it
     * once they are all clear.
     */
    @Override
    public final boolean getFillAfter() {
        return (animationFlags & 0xff) != 0;
    }

    /**
     * A natural end removes the child and finishes it with true; unlike the remove* statics, this
     * method writes no saved value back to the view.
     */
    @Override
    public final void onAnimationEnd(final Animation animation) {
        removeAnimation(animation);
        ((TimedAnimator) animation).finish(this, true);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }

    /**
     * Not an override: the listener is detached first, so a removed child cannot call back into
     * this set. All of the child's flag bits are cleared, even bits another child might share.
     */
    public final void removeAnimation(final Animation animation) {
        if (animation == null) return;

        animation.setAnimationListener(null);
        getAnimations().remove(animation);
        animationFlags &= ~(((TimedAnimator) animation).getFlags());
        // If the cached matrix answer is true and the removed child contributed to it, the cache
        // is marked stale. Example: only the removed child changed the matrix, so the next
        // willChangeTransformationMatrix rescans and clears 0x400.
        if ((animationFlags & 0x400) == 0x400) {
            if (animation.willChangeTransformationMatrix())
                animationFlags |= 0x80;
        }
        // Same invalidation for the bounds cache.
        if ((animationFlags & 0x1000) == 0x1000) {
            if (animation.willChangeBounds())
                animationFlags |= 0x200;
        }
        // Same invalidation for the isStatic cache pair.
        if ((animationFlags & 0x800) == 0x800) {
            if (((TimedAnimator) animation).isStatic())
                animationFlags |= 0x100;
        }
    }

    /**
     * Rescans only when 0x200 marks the cache stale: both bits are cleared, then 0x1000 is set at
     * the first child that changes bounds. An empty set yields false.
     */
    @Override
    public final boolean willChangeBounds() {
        if ((animationFlags & 0x200) != 0) {
            animationFlags &= ~(0x1000 | 0x200);
            List<Animation> list = getAnimations();
            for (int i = 0, size = list.size(); i < size; i++) {
                if (list.get(i).willChangeBounds()) {
                    animationFlags |= 0x1000;
                    break;
                }
            }
        }
        return (animationFlags & 0x1000) == 0x1000;
    }

    /**
     * Same lazy recompute for the transformation matrix, using 0x80 as the stale mark and 0x400 as
     * the cached answer.
     */
    @Override
    public final boolean willChangeTransformationMatrix() {
        if ((animationFlags & 0x80) != 0) {
            animationFlags &= ~(0x400 | 0x80);
            List<Animation> list = getAnimations();
            for (int i = 0, size = list.size(); i < size; i++) {
                if (list.get(i).willChangeTransformationMatrix()) {
                    animationFlags |= 0x400;
                    break;
                }
            }
        }
        return (animationFlags & 0x400) == 0x400;
    }

    /**
     * Uses the same low-byte test as cancel and getFillAfter, so the stale bit 0x80 alone also
     * makes the set count as not empty.
     */
    public final boolean isEmpty() {
        return ((animationFlags & 0xff) == 0);
    }
}
