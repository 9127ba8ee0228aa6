/*
 * Implements an EditText that the core creates through create, which stores its handle and makes
 * it the static instance. One MaxLengthFilter limits the length. Both text changes, which arrive
 * through EditTextWatcher, and selection changes post a UIEditUpdateTask carrying the selection
 * and the composing length. A non-empty selection opens the app's floating action mode through
 * EditActionModeCallback. Position and bounds are stored as the core passed them and applied by
 * layout after rounding to whole pixels.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.inputmethod.BaseInputConnection;

/**
 * Edit field hosted for the native core; instance is the field being edited. Its text, selection
 * and Enter reach the core, its length is limited by maxLengthFilter, and selecting text opens the
 * floating toolbar with the core's items.
 */
public class UIEdit extends android.widget.EditText implements IView {
    public static UIEdit instance;

    public long nativeHandle;
    public boolean multiline;
    public boolean enterKeyPressed;
    public final MaxLengthFilter maxLengthFilter = new MaxLengthFilter(this);
    public int backgroundColor;
    public int borderColor;
    public float positionX, positionY;
    public float scrollOffsetX, scrollOffsetY, boundsWidth, boundsHeight;

    public static native void notifyTextChanged(long handle, String text, int start, int before);

    public static native void notifySelectionChanged(long handle, int selectionStart, int selectionEnd, int composingLength);

    public static native void onMenuItemSelected(int id, long handle);

    public static native String[] getMenuItemTitles(long handle);

    public static native int[] getMenuItemIds(long handle);

    public UIEdit(Context context) {
        super(context);
        // setFilters replaces the whole list, so maxLengthFilter is the only filter, and
        // setMaxLength changes its limit in place.
        setFilters(new InputFilter[] {maxLengthFilter});
        addTextChangedListener(new EditTextWatcher(this));
        setSingleLine(true);
    }

    public static IView create(long nativeHandle) {
        UIEdit edit = new UIEdit(App.sActivity);
        edit.nativeHandle = nativeHandle;
        // Each call overwrites instance, so it always refers to the most recently created field.
        instance = edit;
        return edit;
    }

    public void setMaxLength(int maxLength) {
        maxLengthFilter.maxLength = maxLength;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
        setSingleLine(!multiline);
    }

    /** After each change, the core learns the selection and the text being composed. */
    public void handleAfterTextChanged(Editable text) {
        // Posting defers the report to a later turn of the UI thread instead of calling the core
        // inside the text change.
        post(new UIEditUpdateTask(this, getSelectionStart(), getSelectionEnd(), composingLength(text)));
    }

    private static int composingLength(CharSequence text) {
        // A composing span from 3 to 7 gives a length of 4. With no span the start is negative and
        // the length is 0.
        int start = BaseInputConnection.getComposingSpanStart((android.text.Spannable) text);
        return start < 0 ? 0 : BaseInputConnection.getComposingSpanEnd((android.text.Spannable) text) - start;
    }

    @Override
    protected void onSelectionChanged(int selectionStart, int selectionEnd) {
        super.onSelectionChanged(selectionStart, selectionEnd);
        // While nativeHandle is 0, as when the superclass reports a selection before create sets
        // the handle, nothing is reported to the core.
        if (nativeHandle == 0)
            return;
        post(new UIEditUpdateTask(this, selectionStart, selectionEnd, composingLength(getText())));
        App app = App.sActivity;
        // The toolbar opens only for a non-empty selection, and only when the app has no action
        // mode helper or its action mode belongs to another view. This keeps repeated selection
        // changes in this field from restarting it.
        if (selectionStart != selectionEnd && app != null && (app.actionModeHelper == null || app.actionModeView != this))
            startActionMode(null, ActionMode.TYPE_FLOATING);
    }

    /** The field's selection toolbar is the app's floating toolbar, showing the core's items. */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // The platform callback, which is null when this is called from onSelectionChanged, is
        // wrapped, and the type argument is ignored.
        return App.sActivity.startFloatingActionMode(this, new EditActionModeCallback(this, callback));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The top byte of an ARGB colour is its alpha, so a fully transparent border is skipped.
        // The rectangle is offset by the scroll position and ends at width-1 and height-1, so the
        // stroke stays on the visible edges.
        if ((borderColor >>> 24) != 0) {
            UIView.borderPaint.setColor(borderColor);
            canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() - 1, getScrollY() + getHeight() - 1, UIView.borderPaint);
        }
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The colour is kept for getBackgroundColor and is also handed to EditText as its
        // background.
        super.setBackgroundColor(color);
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    public void getBounds(RectF bounds) {
        // The rect is filled with x, y, width and height as given, not with left, top, right and
        // bottom.
        bounds.set(scrollOffsetX, scrollOffsetY, boundsWidth, boundsHeight);
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        scrollOffsetX = x;
        scrollOffsetY = y;
        boundsWidth = width;
        boundsHeight = height;
        // EXACTLY forces the rounded size, so 100.6 by 40.2 is measured as 101 by 40. The layout
        // call that follows keeps the current left and top.
        measure(MeasureSpec.makeMeasureSpec(Math.round(width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(height), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getLeft() + Math.round(width), getTop() + Math.round(height));
    }

    @Override
    public void getPosition(PointF position) {
        position.set(positionX, positionY);
    }

    @Override
    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
        int left = Math.round(x), top = Math.round(y);
        // Only the origin moves, and the size stays the one set by setBounds.
        layout(left, top, left + getWidth(), top + getHeight());
    }
}
