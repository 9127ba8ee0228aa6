package com.e1c.mobile;

/**
 * The overflow list, below the overflow button: its height is the overflow's less the button's.
 */
public final class MenuListView extends android.widget.ListView {
    public final LayoutHost owner;

    public MenuListView(final LayoutHost owner) {
        super(owner.context);
        this.owner = owner;
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The overflow's height less the button above the list: 600 and 48 give an exact 552,
        // whatever the parent offers.
        final int menuHeight = this.owner.expandedSize.height - this.owner.toggleSize.height;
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
        return LayoutHost.isSlidingMode(this.owner) || super.dispatchTouchEvent(ev);
    }
}
