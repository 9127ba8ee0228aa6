package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * An animation of an AnimationSet: its time token, the set's flag of its kind, and what happens when it ends.
 */
public interface TimedAnimator {
	void setTime(long time);

	int getFlags();

	/**
	 * completed tells whether the animation ran to its end, rather than being replaced or cancelled.
	 */
	void finish(AnimationSet set, boolean completed);

	boolean isStatic();
}
