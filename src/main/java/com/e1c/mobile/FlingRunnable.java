/*
 * Animates a fling of a zoomed image. The constructor starts an OverScroller from the image
 * matrix's current translation, within bounds that keep an oversized image covering the view. Each
 * run steps the scroller, shifts the matrix by the change since the last frame and reposts itself
 * on the next animation frame until the scroller stops.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.OverScroller;

/**
 * Mode 0 steps an image fling animation; currentX and currentY hold the fling position.
 */
public final class FlingRunnable implements Runnable
{
	public final int mode;
	public final Object target;
	public int currentX;
	public Object payload;
	public int currentY;

	@Override
	public final void run()
	{
		switch (mode)
		{
		case 0:
			// Once the scroller has finished it is dropped, and no further frame is posted.
			if (((OverScroller)payload).isFinished())
			{
				payload = null;
				return;
			}

			if (((OverScroller)payload).computeScrollOffset())
			{
				ZoomableImageView imageView = (ZoomableImageView)target;
				int newX = ((OverScroller)payload).getCurrX();
				int newY = ((OverScroller)payload).getCurrY();
				// The matrix already holds the previous frame's offset, so only the change from
				// currentX and currentY is applied.
				imageView.matrix.postTranslate(newX - currentX, newY - currentY);
				currentX = ((OverScroller)payload).getCurrX();
				currentY = ((OverScroller)payload).getCurrY();
				imageView.fixTranslation();
				imageView.setImageMatrix(imageView.matrix);
				// Reposting happens only while computeScrollOffset reports progress, so the chain
				// ends by itself.
				imageView.postOnAnimation(this);
			}
			break;
		}
	}

	public FlingRunnable(ZoomableImageView view, Context context, int velocityX, int velocityY)
	{
		mode = 0;
		target = view;
		ZoomableImageView.setState(view, 3);
		payload = new OverScroller(context);
		Matrix matrix = view.matrix;
		float[] values = view.matrixValues;
		matrix.getValues(values);
		// Indices 2 and 5 of a Matrix value array are its X and Y translation.
		int l = (int)values[2];
		int t = (int)values[5];
		int maxLeft = l;
		int maxTop = t;
		int minLeft = l;
		int minTop = t;
		// On an axis where the image fits, min and max both stay at the current offset, so that
		// axis does not move. For example, viewWidth 1080 and image width 2000 give an X range of
		// -920 to 0.
		if (ZoomableImageView.getImageWidth(view) > view.viewWidth)
		{
			minLeft = view.viewWidth - (int)ZoomableImageView.getImageWidth(view);
			maxLeft = 0;
		}
		if (ZoomableImageView.getImageHeight(view) > view.viewHeight)
		{
			minTop = view.viewHeight - (int)ZoomableImageView.getImageHeight(view);
			maxTop = 0;
		}
		((OverScroller)payload).fling(l, t, velocityX, velocityY, minLeft, maxLeft, minTop, maxTop);
		currentX = l;
		currentY = t;
	}
}
