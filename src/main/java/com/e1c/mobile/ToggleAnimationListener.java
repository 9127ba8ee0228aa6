/*
 * Prepares the host panel for its expand or collapse animation and hands the end of the animation
 * to a posted task.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;

public final class ToggleAnimationListener 
		implements Animation.AnimationListener {

	public final LayoutHost host;

	public ToggleAnimationListener(LayoutHost origin) {
		host = origin;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The toggle is disabled and both contents are shown while the animation runs, so both
		// stay visible during the fades.
		host.toggleView.setEnabled(false);
		host.collapsedContent.setVisibility(View.VISIBLE);
		host.expandedContent.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// The end is handled by a task posted to the panel, not inside this callback.
		host.panel.post(new ActivityHolder(5, this));
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {

	}
}
