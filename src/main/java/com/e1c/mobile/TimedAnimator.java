package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * An animation driver that can be stepped by time and started with a given set.
 */
public interface TimedAnimator {
	void setTime(long time);

	int getMode();

	/**
	 * reset tells the driver whether to restart from the beginning.
	 */
	void startAnimation(AnimationSet set, boolean reset);

	boolean isRunning();
}
