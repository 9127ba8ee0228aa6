package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Arrays;
import java.util.List;

/**
 * Host of one native view. The core places each view itself (position and bounds), so layout
 * passes leave children where they are; the view draws its background, its content image and its
 * border.
 */
public class UIView extends ViewGroup implements IView
{
	/**
	 * Set on every device orientation change; the core reads it to correct its layout.
	 */
	public static boolean erecorrect;

	/**
	 * Holds 0 once detachNative has run.
	 */
	public long nativeObject;
	public boolean isRootView;
	/**
	 * BitmapDrawer placement mode of the content image (0..13).
	 */
	public int contentMode;
	public float boundsWidth;
	public float boundsHeight;
	public float scrollOffsetX;
	public float scrollOffsetY;
	public float positionX;
	public float positionY;
	public int backgroundColor;
	public int borderColor;
	public BitmapDrawer textRenderer;
	public int inset;
	public int textStyle;
	public PorterDuffColorFilter textFormat;

	public static final Paint borderPaint = new Paint();

	static
	{
		borderPaint.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws a hairline, one pixel wide at any scale.
		borderPaint.setStrokeWidth(0);
	}

	public UIView()
	{
		// App.sActivity must be set before this view is built.
		this(App.sActivity);
	}

	public UIView(Context context)
	{
		super(context);
		// A ViewGroup skips onDraw by default; this turns it back on.
		setWillNotDraw(false);
	}

	public static IView create(long nativeObject)
	{
		UIView view = new UIView();
		view.nativeObject = nativeObject;
		return view;
	}

	public void setContentImage(Bitmap bitmap)
	{
		// A null image drops the renderer; a new image reuses the existing one.
		if (bitmap == null)
			textRenderer = null;
		else
		{
			if (textRenderer == null)
				textRenderer = new BitmapDrawer();
			textRenderer.setBitmap(bitmap);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are placed by setPosition and setBounds, not by layout passes.
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// A fully transparent background (alpha byte 0) is not drawn.
		if ((backgroundColor >>> 24) != 0)
			canvas.drawColor(backgroundColor);
		if (textRenderer != null)
			textRenderer.draw2(canvas, getWidth() - inset * 2, getHeight() - inset * 2, contentMode, textFormat, inset);
		if ((borderColor >>> 24) != 0)
		{
			borderPaint.setColor(borderColor);
			// The canvas is shifted by the scroll, so the rectangle starts at the scroll offset;
			// -1 keeps the right and bottom edges inside the view.
			canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() - 1, getScrollY() + getHeight() - 1, borderPaint);
		}
	}

	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
		invalidate();
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	@Override
	public void setBorderColor(int color)
	{
		borderColor = color;
		invalidate();
	}

	@Override
	public void getBounds(RectF bounds)
	{
		bounds.set(scrollOffsetX, scrollOffsetY, boundsWidth, boundsHeight);
	}

	@Override
	public void setBounds(float x, float y, float width, float height)
	{
		boundsWidth = width;
		boundsHeight = height;
		scrollOffsetX = x;
		scrollOffsetY = y;
		// The size is applied with the top-left corner kept; then x and y become the scroll
		// offset, which shifts the children on screen.
		layout(getLeft(), getTop(), getLeft() + Math.round(width), getTop() + Math.round(height));
		scrollTo(Math.round(x), Math.round(y));
		invalidate();
	}

	@Override
	public void getPosition(PointF position)
	{
		position.set(positionX, positionY);
	}

	@Override
	public void setPosition(float x, float y)
	{
		positionX = x;
		positionY = y;
		int left = Math.round(x), top = Math.round(y);
		// Only the view moves; its current size is kept.
		layout(left, top, left + getWidth(), top + getHeight());
	}

	public void setVisible(boolean visible)
	{
		// INVISIBLE keeps the view's frame and its place, unlike GONE.
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void removeFromParent()
	{
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(this);
	}

	/**
	 * The core has released its peer; the view no longer reports to it.
	 */
	public void detachNative()
	{
		nativeObject = 0;
	}

	/**
	 * Makes the children exactly the given views, in the given order (the first is drawn
	 * first); any other child, such as the splash view, is removed.
	 */
	public void doSyncChildren(IView[] children)
	{
		List<IView> wanted = Arrays.asList(children);
		// Children are removed from the end backward, so the indices still to be checked stay
		// valid.
		for (int i = getChildCount() - 1; i >= 0; i--)
			if (!wanted.contains(getChildAt(i)))
				removeViewAt(i);
		for (int i = 0; i < children.length; i++)
		{
			View child = (View) children[i];
			// A child that is already at its index is left untouched.
			if (i < getChildCount() && getChildAt(i) == child)
				continue;
			// A view is laid out by the core, so it keeps its frame when it is moved here.
			int l = child.getLeft(), t = child.getTop(), r = child.getRight(), b = child.getBottom();
			// A view can have only one parent, so it must leave its old one before it is added
			// here.
			if (child.getParent() != null)
				((ViewGroup) child.getParent()).removeView(child);
			// The child is added without requesting a layout; the next line restores its frame,
			// since onLayout places nothing.
			addViewInLayout(child, i, generateDefaultLayoutParams(), true);
			child.layout(l, t, r, b);
		}
		invalidate();
	}

	/**
	 * Logs this view and, indented one step further per level, its descendants.
	 */
	public void traceViews(int level)
	{
		// Each level indents by two spaces.
		char[] indent = new char[level * 2];
		Arrays.fill(indent, ' ');
		// A detached view shows native=0.
		Log.i("UIView", new String(indent) + getClass().getSimpleName() + " native=" + Long.toHexString(nativeObject)
				+ " frame=" + getLeft() + "," + getTop() + "," + getWidth() + "x" + getHeight()
				+ (getVisibility() == View.VISIBLE ? "" : " hidden"));
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof UIView)
				((UIView) child).traceViews(level + 1);
			else
				Log.i("UIView", new String(indent) + "  " + child.getClass().getSimpleName());
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		// The parameters never place anything, since onLayout is empty; they are here only because
		// addViewInLayout needs some.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
