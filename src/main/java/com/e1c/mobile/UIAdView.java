/*
 * Hosts one ad view supplied from outside as its only managed child, and relays the activity's
 * start, stop, rotate and destroy events to the native object; resume and pause are ignored. The
 * view registers as a lifecycle listener when created and unregisters in detachNative, which also
 * removes the ad view.
 */
package com.e1c.mobile;

import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

class UIAdView extends UIView implements ActivityLifecycleListener
{
	public View adView;

	public static native void NativeOnAppStart(long nativeObject);
	public static native void NativeOnAppStop(long nativeObject);
	public static native void NativeOnAppRotate(long nativeObject);
	public static native void NativeOnAppDestroy(long nativeObject);

	public static IView create(long nativeObject)
	{
		UIAdView view = new UIAdView();
		view.nativeObject = nativeObject;
		// Keeps focus from reaching the ad view's descendants.
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		App.sActivity.addLifecycleListener(view);
		return view;
	}

	// Centers the ad view within the given size
	@SuppressWarnings("unused")
	private void layoutAdView(int viewWidth, int viewHeight)
	{
		if (adView != null)
		{
			Display display = App.sActivity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth(), height = display.getHeight();
			// Width is capped by the display width, and height is left unconstrained.
			adView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			width = adView.getMeasuredWidth();
			height = adView.getMeasuredHeight();
			// Negative margins clamp to zero, so an ad larger than the view sits at the top-left;
			// a 320x50 ad in a 400x300 view is placed at 40,125.
			int l = Math.max(0, (viewWidth - width) / 2);
			int t = Math.max(0, (viewHeight - height) / 2);
			adView.layout(l, t, l + width, t + height);
		}
	}

	public void setAdView(View adView)
	{
		// Setting the same view again does nothing, and passing null just removes the current one.
		if (this.adView != adView)
		{
			removeAdView();
			if ((this.adView = adView) != null)
				addView(adView);
		}
	}

	public final void removeAdView()
	{
		if (adView != null)
		{
			removeView(adView);
			adView = null;
		}
	}

	@Override
	public final void onStart()
	{
		NativeOnAppStart(nativeObject);
	}

	@Override
	public final void onStop()
	{
		NativeOnAppStop(nativeObject);
	}

	@Override
	public final void onRotate()
	{
		NativeOnAppRotate(nativeObject);
	}

	@Override
	public final void onResume()
	{

	}

	@Override
	public final void onPause()
	{

	}

	@Override
	public final void onDestroy()
	{
		NativeOnAppDestroy(nativeObject);
		adView = null;
	}

	@Override
	public final void detachNative()
	{
		App.sActivity.removeLifecycleListener(this);
		removeAdView();
		super.detachNative();
	}

	public UIAdView() {}
}
