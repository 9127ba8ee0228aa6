/*
 * Draws a text view, either through its textRenderer when one is set or by handing the canvas,
 * wrapped in a GraphicsImpl, to native code.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

class UIText extends UIView
{
	public static IView create(long nativeObject)
	{
		UIText view = new UIText();
		// On API level 28 only, the view uses a software layer with a shared Paint.
		if (Build.VERSION.SDK_INT == 28)
		{
			view.setWillNotCacheDrawing(false);
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}
		view.nativeObject = nativeObject;
		return view;
	}

	public static native void NativeOnDraw(long nativeObject, GraphicsImpl graphics, int width, int height);

	public static final Paint paint = Build.VERSION.SDK_INT == 28 ? new Paint() : null;

	@Override
	public final void onDraw(Canvas canvas)
	{
		// The inset is taken off both sides, so a 200-wide view with inset 4 draws into 192.
		if (textRenderer != null)
			textRenderer.draw2(canvas, getWidth() - inset * 2, getHeight() - inset * 2, textStyle, textFormat, inset);
		else
		{
			GraphicsImpl graphics = GraphicsImpl.forCanvas(canvas);
			NativeOnDraw(nativeObject, graphics, getWidth(), getHeight());
			// The wrapper is freed after each draw.
			graphics.free();
		}
	}

	public UIText() {}
}
