/*
 * Switches the host panel between expanded and collapsed on each click. Each direction swaps the
 * toggle icon and starts its animated vector. It then rebuilds one of the host's reused animation
 * sets with three animations for width, height and the toggle's position, and starts that set on
 * the panel. Last, it flips expanded and fades the content views, and all three animations use the
 * host's animation duration.
 */
package com.e1c.mobile;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;

public final class ToggleClickListener implements View.OnClickListener {

	public final LayoutHost	owner;
	public final ImageButton	button;

	public ToggleClickListener(LayoutHost owner, ImageButton sourceButton) {
		this.owner = owner;
		this.button = sourceButton;
	}

	@Override
	public void onClick(View view) {
		LayoutHost host = owner;
		// When the panel is expanded this branch collapses it, and expanded is set to false only
		// after the set has started.
		if (host.expanded) {
			button.setImageDrawable(host.collapseIcon);
			((AnimatedVectorDrawable) host.collapseIcon).start();
			int baseW = host.collapsedSize.width;
			int endW = host.panel.getWidth();
			float pivotX = host.panel.getX();
			Animation widen = new SlideAnimation(host, baseW, endW, pivotX, pivotX + host.panel.getWidth(), 1);
			int baseH = host.collapsedSize.height;
			int endH = host.panel.getHeight();
			// Here the vertical pivot is the panel's bottom edge, while the expand branch uses its
			// top edge.
			float pivotY = host.panel.getY() + host.panel.getHeight();
			Animation grow = new ResizeAnimation(host, baseH, endH, pivotY, 1);
			float startX = host.toggleView.getX();
			// Example, left to right: toggle at x 20, panel width 300 and toggle width 40 give 20
			// + 300 - 40 = 280; right to left, the same numbers give 20 - 300 + 40 = -240.
			float shiftX = host.isRtl() ? startX - endW + host.toggleView.getWidth() : startX + endW - host.toggleView.getWidth();
			Animation slide = new PositionAnimation(host, startX, shiftX, endW, 0);
			widen.setInterpolator(host.primaryInterpolator);
			widen.setDuration(host.getAnimationDuration());
			grow.setInterpolator(host.secondaryInterpolator);
			grow.setDuration(host.getAnimationDuration());
			slide.setInterpolator(host.primaryInterpolator);
			slide.setDuration(host.getAnimationDuration());
			AnimationSet set = host.collapseAnimation;
			// The set object is reused, so clearing it first keeps animations from earlier clicks
			// from piling up.
			set.getAnimations().clear();
			set.addAnimation(widen);
			set.addAnimation(grow);
			set.addAnimation(slide);
			host.panel.startAnimation(set);
			host.expanded = false;
			// withLayer draws each fade through a hardware layer while it runs; collapsed content
			// fades in faster than expanded content fades out.
			host.collapsedContent.animate().alpha(1.0f).withLayer().setInterpolator(host.fadeInInterpolator).setDuration(100).start();
			host.expandedContent.animate().alpha(0.0f).withLayer().setInterpolator(host.fadeOutInterpolator).setDuration(150).start();
		} else {
			button.setImageDrawable(host.expandIcon);
			((AnimatedVectorDrawable) host.expandIcon).start();
			PanelSize size = host.expandedSize;
			int baseW = size.width;
			int endW = host.panel.getWidth();
			int endH = host.panel.getHeight();
			float pivotY = host.panel.getY();
			float pivotX = host.panel.getX();
			Animation widen = new SlideAnimation(host, baseW, endW, pivotX, pivotX + host.panel.getWidth(), 0);
			Animation grow = new ResizeAnimation(host, size.height, endH, pivotY, 0);
			float startX = host.toggleView.getX();
			// The shift runs the other way: toggle at 280, expanded width 300 and toggle width 40
			// give 280 - 300 + 40 = 20 from left to right.
			float shiftX = host.isRtl() ? startX + baseW - host.toggleView.getWidth() : startX - baseW + host.toggleView.getWidth();
			Animation slide = new PositionAnimation(host, startX, shiftX, endW, 1);
			widen.setInterpolator(host.secondaryInterpolator);
			widen.setDuration(host.getAnimationDuration());
			grow.setInterpolator(host.primaryInterpolator);
			grow.setDuration(host.getAnimationDuration());
			slide.setInterpolator(host.primaryInterpolator);
			slide.setDuration(host.getAnimationDuration());
			AnimationSet set = host.expandAnimation;
			set.getAnimations().clear();
			set.addAnimation(widen);
			set.addAnimation(grow);
			set.addAnimation(slide);
			host.panel.startAnimation(set);
			host.expanded = true;
			// Only the collapsed content fades; the expanded content jumps straight to full
			// opacity instead of fading in.
			host.collapsedContent.animate().alpha(0.0f).withLayer().setInterpolator(host.fadeOutInterpolator).setDuration(250).start();
			host.expandedContent.setAlpha(1.0f);
		}
	}
}
