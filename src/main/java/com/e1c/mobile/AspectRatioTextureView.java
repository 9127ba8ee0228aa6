/*
 * Measures the view to the largest size that keeps videoWidth:videoHeight and fits the width and
 * height offered by the parent. Both fields must be positive before measuring; otherwise the view
 * measures 0×0.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that maintains its video's aspect ratio.
 */
public final class AspectRatioTextureView extends TextureView
{
	public int videoHeight;
	public int videoWidth;

	public AspectRatioTextureView(Context context)
	{
		super(context);
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, 
			final int heightMeasureSpec)
	{
		if (videoWidth > 0 && videoHeight > 0)
		{
			final int widthSize = android.view.View.MeasureSpec.getSize(
					widthMeasureSpec);
			final int heightSize = android.view.View.MeasureSpec.getSize(
					heightMeasureSpec);

			final float scaleX = (float)widthSize / videoWidth;
			final float scaleY = (float)heightSize / videoHeight;
			// The smaller scale keeps both sides within bounds. Offered 1080×1920 for a 1920×1080
			// video: scaleX 0.5625 and scaleY about 1.78 give 1080×607.5, which is truncated to
			// 1080×607.
			final float scaleXY = Math.min(scaleX, scaleY);

			final float scaledWidth = videoWidth * scaleXY;
			final float scaledHeight = videoHeight * scaleXY;
			
			setMeasuredDimension((int)scaledWidth, (int)scaledHeight);
		}
		else
			setMeasuredDimension(0, 0);
	}
}
