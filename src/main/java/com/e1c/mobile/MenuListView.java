package com.e1c.mobile;

/**
 * Menu list whose height is always the distance between the owner's two bounds.
 */
public final class MenuListView extends android.widget.ListView {
    public final LayoutHost owner;

    public MenuListView(final LayoutHost owner) {
        super(owner.context);
        this.owner = owner;
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Example: bounds at 100 and 700 give an exact height of 600, whatever the parent offers.
        final int menuHeight = this.owner.bottomBound.offset - this.owner.topBound.offset;
        final int menuMeasuredHeight = android.view.View.MeasureSpec.makeMeasureSpec(menuHeight,
                android.view.View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, menuMeasuredHeight);
    }

    @Override
    public final boolean awakenScrollBars() {
        return super.awakenScrollBars();
    }

    @Override
    public final boolean dispatchTouchEvent(final android.view.MotionEvent ev) {
        // Touches go to the list only when the owner does not consume them.
        return LayoutHost.consumesTouch(this.owner) || super.dispatchTouchEvent(ev);
    }
}
