/*
 * Draws a twelve-spoke activity indicator whose spokes take their opacity from alphas, either as a
 * spinning animation or as a progress gauge. Native code pushes state through doAISync or
 * syncHourglassAI. setAnimating starts or stops a 50 ms loop on the main looper, in which run
 * fades the spokes, moves the bright head and rotates the wheel, and onDraw paints the result.
 * needsRedraw links the two: it is raised when animation starts and cleared by each draw, and run
 * only advances the animation while it is clear.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

class UIActivityIndicator extends UIView implements Runnable
{
	/**
	 * Shared by every instance and created on the first doAISync; onDraw uses it without a null
	 * check.
	 */
	public static Paint paint;
	public int color;
	public boolean reversed;
	public boolean needsRedraw;
	public boolean animating;
	public float startAngle;
	public float angularSpeed;
	public float progress;
	public float total = 1;
	public float strokeWidth;
	/**
	 * One alpha per spoke, from 0 to 255; spoke 0 starts fully opaque.
	 */
	public final int alphas[] = new int[12];
	public int headIndex;
	public Handler handler;

	public UIActivityIndicator(long nativeObject)
	{
		this.nativeObject = nativeObject;
		alphas[0] = 255;
	}

	@SuppressWarnings("unused")
	public static IView create(long nativeObject)
	{
		return new UIActivityIndicator(nativeObject);
	}

	@SuppressWarnings("unused")
	public void doAISync(boolean hasStrokeWidth, float strokeWidth, boolean hasProgress, float progress, float total,
						 boolean hasAnimating, boolean animating, boolean hasReversed,
						 boolean reversed, boolean hasColor, int color)
	{
		if (paint == null)
		{
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		if (hasStrokeWidth)
			this.strokeWidth = strokeWidth;
		if (hasColor)
			this.color = color;
		if (hasReversed)
			this.reversed = reversed;
		if (hasAnimating)
			setAnimating(animating);
		if (hasProgress)
		{
			this.progress = progress;
			this.total = total;
			// In progress mode only the spoke reached by the new value is lit, so earlier spokes
			// keep the alpha set by previous calls; progress 0.5 of total 1 lights index 5.
			if (!this.animating)
				alphas[(int) (progress * 11 / total)] = 255;
			else if (progress <= 0)
				alphas[0] = 255;
		}
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float min = Math.min(boundsWidth, boundsHeight);
		float offset = strokeWidth;
		// Shrinking by the stroke width keeps the rounded line ends inside the bounds; for 100x80
		// with a stroke of 4, min is 76, so spokes run from radius 19 to 38.
		min -= offset;
		float r1 = min / 4;
		float r2 = min / 2;
		float cx = boundsWidth / 2;
		float cy = boundsHeight / 2;
		// Progress mode draws spokes up to the current index, so 0.5 of 1 gives 6 spokes.
		int count = animating ? 12 : (int) (progress * 11 / total) + 1;
		paint.setStrokeWidth(strokeWidth);
		for (int i = 0; i < count; i++)
		{
			// Spokes are PI/6 apart and measured clockwise from straight up, because x uses the
			// sine and y subtracts the cosine; a start angle of PI puts spoke 0 at the bottom.
			double angle = startAngle + i * (float) (Math.PI / 6);
			// Writes the spoke's alpha into the top byte of the color field itself and keeps its
			// RGB.
			color = (alphas[i] << 24) + (color & 0x00FFFFFF);
			paint.setColor(color);
			canvas.drawLine(cx + (float) Math.sin(angle) * r1, cy - (float) Math.cos(angle) * r1,
					cx + (float) Math.sin(angle) * r2, cy - (float) Math.cos(angle) * r2, paint);
		}
		needsRedraw = false;
	}

	@Override
	public final void removeFromParent()
	{
		super.removeFromParent();
		// Stops the timer loop once the view leaves its parent.
		setAnimating(false);
	}

	@Override
	public final void run()
	{
		if (!needsRedraw)
		{
			// Each tick dims every spoke by 20, so a spoke fades out about 13 ticks after it was
			// the head.
			for (int i = 0; i < 12; i++)
				alphas[i] = Math.max(0, alphas[i] - 20);
			alphas[headIndex] = 255;
			headIndex = (headIndex + 1) % 12;
			startAngle += angularSpeed;
			// Rotation slows by a quarter degree per tick, so the initial PI/30 (6 degrees)
			// reaches zero after 24 ticks, and after that only the highlight cycles.
			angularSpeed = Math.max(0, angularSpeed - (float) (.25 * Math.PI / 180));
			postInvalidate();
		}
		// Rescheduling depends on handler, which setAnimating(false) sets to null, and that ends
		// the loop.
		if (handler != null)
			handler.postDelayed(this, 50);
	}

	public final void setAnimating(boolean animating)
	{
		this.animating = animating;
		if (animating)
		{
			// Removing a pending run before posting again keeps a single loop when animation is
			// restarted.
			if (handler == null)
				handler = new Handler(Looper.getMainLooper());
			else
				handler.removeCallbacks(this);
			handler.postDelayed(this, 50);
			headIndex = 0;
			startAngle = reversed ? (float) Math.PI : 0;
			angularSpeed = (float) (Math.PI / 30);
			needsRedraw = true;
		}
		else
		{
			if (handler != null)
			{
				handler.removeCallbacks(this);
				handler = null;
			}
			startAngle = reversed ? (float) Math.PI : 0;
			angularSpeed = 0;
			for (int i = 0; i < 12; i++)
				alphas[i] = 0;
		}
	}

	@SuppressWarnings("unused")
	public void syncHourglassAI(boolean hasAnimating, boolean animating)
	{
		if (hasAnimating)
			setAnimating(animating);
		invalidate();
	}
}
