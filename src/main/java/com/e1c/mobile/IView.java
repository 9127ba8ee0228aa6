package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

/**
 * A view that the native core creates and drives. Bounds are (x, y, width, height): x and y scroll
 * the content, width and height size the view; the position places it in its parent.
 */
public interface IView
{
	Animation getAnimation();

	void setAnimation(Animation animation);

	int getBackgroundColor();

	void setBackgroundColor(int color);

	int getBorderColor();

	void setBorderColor(int color);

	/**
	 * Fills the caller's rect, so one instance can be reused across calls.
	 */
	void getBounds(RectF bounds);

	void setBounds(float x, float y, float width, float height);

	/**
	 * Fills the caller's point.
	 */
	void getPosition(PointF position);

	void setPosition(float x, float y);
}
