/*
 * Lays out and places the floating toolbar popup, and layoutMenuItems must run before show.
 * layoutMenuItems measures each item, splits them between the row and the overflow list, fills
 * collapsedSize and expandedSize, and puts the panels at rest. show sizes the popup to the larger
 * of the two panel sizes, places it against the content rect within the parent's screen area, and
 * fades it in when it was dismissed or hidden; hide fades it out. The expanded, bottomAnchored,
 * hidden and dismissed flags are shared state: setPanelsAtRest reads the first two to place each
 * child, and the toggle, item-click and animation listeners built in the constructor all receive
 * this host.
 */
package com.e1c.mobile;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.List;

/**
 * The popup of the floating toolbar. Its panel holds the row of items that fit (collapsedContent),
 * and, when some do not, the overflow button (toggleView) and the overflow list of the rest
 * (expandedContent), which the button opens and closes with animations. The popup stands above
 * the content rect, or below it when there is no room above, kept inside the parent's area; where
 * there is no room below it for the open overflow, the overflow opens upward. It fades in, and
 * fades out on hide and dismiss.
 */
public final class LayoutHost {
    /**
     * Returned by getAnimationDuration; the fades below use their own lengths of 150 and 100 ms.
     */
    public static final int ANIMATION_DURATION = 250;
    /**
     * Caps the open list's height: with 10 overflow items of 40 px, the list is 4 * 40 px tall.
     */
    public static final int MAX_OVERFLOW_ROWS = 4;

    public final Context context;
    public final View parent;
    public final PopupWindow popup;
    /**
     * The popup's content, always sized to the larger of both panel sizes, so the panel can change
     * size inside it between states.
     */
    public final FrameLayout window;
    public final FrameLayout panel;
    public final ContainerLayout collapsedContent;
    public final MenuListView expandedContent;
    public final MenuItemAdapter adapter;
    public final ImageButton toggleView;
    public final CertChainValidator menuItemViews;
    /**
     * The row's size, including the overflow button's width when there is an overflow.
     */
    public final PanelSize collapsedSize = new PanelSize();
    /**
     * The open state's size: the button row plus the list under it.
     */
    public final PanelSize expandedSize = new PanelSize();
    public final PanelSize toggleSize = new PanelSize();
    public final Drawable expandIcon;
    public final Drawable collapseIcon;
    public final Interpolator primaryInterpolator = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    public final Interpolator secondaryInterpolator = new DecelerateInterpolator2();
    public final TimeInterpolator fadeInInterpolator = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public final TimeInterpolator fadeOutInterpolator = new PathInterpolator(0f, 0f, 0.2f, 1f);
    public final AnimationSet expandAnimation = new AnimationSet(false);
    public final AnimationSet collapseAnimation = new AnimationSet(false);
    public final Animator showAnimation;
    public final Animator hideAnimation;
    public final Animator dismissAnimation;
    /**
     * The rect of the last show; it is emptied by layoutMenuItems and hide so that the next show
     * is not skipped.
     */
    public final Rect previousContentRect = new Rect();
    public final int[] parentLocation = new int[2];
    public MenuItem.OnMenuItemClickListener menuItemClickListener;
    public boolean expanded;
    public boolean bottomAnchored;
    /**
     * Starts true, so the first show counts as appearing and fades in.
     */
    public boolean dismissed = true;
    public boolean hidden;

    public LayoutHost(App context, View parent) {
        this.context = context;
        this.parent = parent;
        menuItemViews = new CertChainValidator(context);
        panel = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setStroke(1, 0xFF9E9E9E);
        background.setCornerRadius(Utils.dpToPx(context, 4));
        panel.setBackground(background);
        // The collapsed panel can be smaller than the list it holds; this cuts the list off at the
        // panel's edge.
        panel.setClipChildren(true);
        collapsedContent = new ContainerLayout(this, context);
        expandedContent = new MenuListView(this);
        adapter = new MenuItemAdapter(this, context);
        expandedContent.setAdapter(adapter);
        expandedContent.setOnItemClickListener(new MenuItemClickListener(this, expandedContent));
        toggleView = new ImageButton(context);
        toggleView.setBackground(null);
        expandIcon = context.getDrawable(R.drawable.toolbar_to_back);
        collapseIcon = context.getDrawable(R.drawable.toolbar_to_overflow);
        // The icon matches expanded being false; setPanelsAtRest swaps the icons after that.
        toggleView.setImageDrawable(collapseIcon);
        toggleView.setContentDescription("More");
        toggleView.setOnClickListener(new ToggleClickListener(this, toggleView));
        int button = Utils.dpToPx(context, 48);
        toggleSize.width = button;
        toggleSize.height = button;
        // One listener serves both the opening and the closing animation.
        ToggleAnimationListener toggling = new ToggleAnimationListener(this);
        expandAnimation.setAnimationListener(toggling);
        collapseAnimation.setAnimationListener(toggling);
        window = new FrameLayout(context);
        window.addView(panel);
        popup = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With clipping off, the popup lands at the exact screen coordinates that show computes.
        popup.setClippingEnabled(false);
        showAnimation = ObjectAnimator.ofFloat(window, View.ALPHA, 0, 1).setDuration(150);
        hideAnimation = ObjectAnimator.ofFloat(window, View.ALPHA, 1, 0).setDuration(150);
        hideAnimation.addListener(new ViewAnimatorListener(1, this));
        dismissAnimation = ObjectAnimator.ofFloat(window, View.ALPHA, 1, 0).setDuration(100);
        dismissAnimation.addListener(new ViewAnimatorListener(0, this));
    }

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet added has no layout params; FrameLayout params suit both window and the
        // panel's children.
        if (params == null)
            params = new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Opening upwards, the panels keep to the bottom of the panel as it changes height: the
     * overflow list stands above the overflow button.
     */
    public static void onPanelMoved(LayoutHost host) {
        // A top-anchored panel keeps the y values that setPanelsAtRest gave its children.
        if (!host.bottomAnchored)
            return;
        // Say the panel is at an expanded height of 240, with a 48 px button and row: the list
        // (192 tall) sits at y 0, and the button and row sit at 192, under it.
        int height = host.panel.getLayoutParams().height;
        host.collapsedContent.setY(height - host.collapsedSize.height);
        host.toggleView.setY(height - host.toggleSize.height);
        host.expandedContent.setY(height - host.expandedSize.height);
    }

    /** Whether the overflow is opening or closing; the panels take no touches meanwhile. */
    public static boolean isSlidingMode(LayoutHost host) {
        // hasStarted stays true after the end, so both checks are needed to tell a running
        // animation from a finished one.
        return (host.expandAnimation.hasStarted() && !host.expandAnimation.hasEnded())
                || (host.collapseAnimation.hasStarted() && !host.collapseAnimation.hasEnded());
    }

    public boolean isRtl() {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public int getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * Puts the items that fit in the row, and the rest in the overflow list behind the overflow
     * button.
     */
    public void layoutMenuItems(List<MenuItem> items, MenuItem.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
        // Everything is cleared first, so this can be called again with a new list.
        panel.removeAllViews();
        collapsedContent.removeAllViews();
        adapter.clear();
        // Never less than three button widths, so a parent that is narrow or not yet laid out
        // (width 0) still leaves room for items.
        int available = Math.max(parent.getWidth(), toggleSize.width * 3);
        // The row height starts at the button height, so the row is never shorter than the
        // overflow button.
        int rowWidth = 0, rowHeight = toggleSize.height;
        int first = 0;
        for (; first < items.size(); first++) {
            View button = itemButton(items.get(first));
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Room is kept for the overflow button, except for the last item. With available 400,
            // row 250 and a 48 px button, a middle item fits only if it is at most 102 wide, and
            // the last item if it is at most 150.
            int room = available - rowWidth - (first == items.size() - 1 ? 0 : toggleSize.width);
            if (button.getMeasuredWidth() > room)
                break;
            collapsedContent.addView(button);
            rowWidth += button.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, button.getMeasuredHeight());
        }
        panel.addView(collapsedContent);
        collapsedSize.height = rowHeight;
        if (first < items.size()) {
            List<MenuItem> rest = items.subList(first, items.size());
            adapter.addAll(rest);
            int widest = 0, row = 0;
            for (MenuItem item : rest) {
                // Each remaining item is measured as a text item view, giving the list's width and
                // the height of one row.
                View view = menuItemViews.getTextItemView(item, 0, null);
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                widest = Math.max(widest, view.getMeasuredWidth());
                row = Math.max(row, view.getMeasuredHeight());
            }
            collapsedSize.width = rowWidth + toggleSize.width;
            // The open panel is at least as wide as the row, so opening never narrows it.
            expandedSize.width = Math.max(widest, collapsedSize.width);
            // With 6 overflow items of 40 px and a 48 px button: 48 + 4 * 40 = 208.
            expandedSize.height = toggleSize.height + row * Math.min(rest.size(), MAX_OVERFLOW_ROWS);
            // Added after collapsedContent and before toggleView, so the button draws above the
            // list.
            panel.addView(expandedContent);
            panel.addView(toggleView);
        } else {
            // With no overflow, no list or button is added, and both sizes are the row's.
            collapsedSize.width = rowWidth;
            expandedSize.width = rowWidth;
            expandedSize.height = rowHeight;
        }
        // A new layout always starts closed.
        expanded = false;
        setPanelsAtRest();
        // Sizes may have changed, so the next show must place the popup even at the same content
        // rect.
        previousContentRect.setEmpty();
    }

    private View itemButton(MenuItem item) {
        View button;
        if (MenuItemHelper.isIconItem(item)) {
            ImageButton icon = new ImageButton(context);
            icon.setImageDrawable(item.getIcon());
            icon.setBackground(null);
            button = icon;
        } else {
            Button text = new Button(context, null, android.R.attr.borderlessButtonStyle);
            text.setText(item.getTitle());
            text.setTextColor(0xFF212121);
            button = text;
        }
        button.setEnabled(item.isEnabled());
        // The listener field is read at click time, so the one from the latest layoutMenuItems
        // call receives the click.
        button.setOnClickListener(view -> menuItemClickListener.onMenuItemClick(item));
        return button;
    }

    /** The panels as they stand when the overflow is fully open or fully closed. */
    public void setPanelsAtRest() {
        // Drops any leftover toggle animation, so the fixed positions set here take effect.
        panel.clearAnimation();
        toggleView.setEnabled(true);
        PanelSize size = expanded ? expandedSize : collapsedSize;
        setViewSize(panel, size.width, size.height);
        // window takes the larger size of both states, so it fits either one.
        int width = Math.max(collapsedSize.width, expandedSize.width), height = Math.max(collapsedSize.height, expandedSize.height);
        setViewSize(window, width, height);
        // In LTR the panel keeps to the window's right edge, in RTL to its left. With a window 300
        // wide and a collapsed panel 200 wide: x is 100 in LTR and 0 in RTL.
        panel.setX(isRtl() ? 0 : width - size.width);
        // Bottom-anchored, the panel keeps to the bottom, so it grows upward.
        panel.setY(bottomAnchored ? height - size.height : 0);
        collapsedContent.setX(0);
        expandedContent.setX(0);
        collapsedContent.setY(0);
        // The list begins below the button's row.
        expandedContent.setY(toggleSize.height);
        toggleView.setY(0);
        collapsedContent.setAlpha(expanded ? 0 : 1);
        // The content of the other state is INVISIBLE rather than GONE, so it stays laid out.
        collapsedContent.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        expandedContent.setAlpha(expanded ? 1 : 0);
        expandedContent.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        // The list's height leaves out the button row.
        setViewSize(expandedContent, expandedSize.width, expandedSize.height - toggleSize.height);
        setViewSize(toggleView, toggleSize.width, toggleSize.height);
        toggleView.setImageDrawable(expanded ? expandIcon : collapseIcon);
        // The button sits at the panel's right end in LTR when collapsed and in RTL when expanded,
        // otherwise at x 0. In LTR with a collapsed width of 250: x is 202.
        toggleView.setX(expanded == isRtl() ? size.width - toggleSize.width : 0);
        onPanelMoved(this);
    }

    /**
     * contentRect is in screen coordinates.
     */
    public void show(Rect contentRect) {
        // Skipped only when already showing at the same rect; a hidden or dismissed popup always
        // shows again.
        if (!dismissed && !hidden && contentRect.equals(previousContentRect))
            return;
        int width = Math.max(collapsedSize.width, expandedSize.width);
        int height = Math.max(collapsedSize.height, expandedSize.height);
        parent.getLocationOnScreen(parentLocation);
        int minX = parentLocation[0], minY = parentLocation[1];
        // maxY uses the collapsed height, so the collapsed row stays inside the parent; the open
        // overflow is handled by growing upward below.
        int maxX = minX + parent.getWidth() - width, maxY = minY + parent.getHeight() - collapsedSize.height;
        // Centers the row on the rect. In LTR the row sits at the window's right, so the window
        // starts that much further left. With center 500, collapsed width 200 and window 300: x =
        // 500 - 100 - 100 = 300, and the row spans 400..600.
        int x = contentRect.centerX() - collapsedSize.width / 2 - (isRtl() ? 0 : width - collapsedSize.width);
        // If the parent is narrower than the window, maxX falls below minX and minX wins.
        x = Math.max(minX, Math.min(maxX, x));
        // The row goes above the rect when it fits between the rect's top and the parent's top;
        // otherwise it goes just below the rect.
        int y = contentRect.top - collapsedSize.height >= minY ? contentRect.top - collapsedSize.height : contentRect.bottom;
        y = Math.max(minY, Math.min(maxY, y));
        // With no room below for the open overflow, the panel grows upward from where the
        // collapsed toolbar stands.
        boolean upward = y + height > minY + parent.getHeight();
        // The panels are relaid only when the direction flips.
        if (upward != bottomAnchored) {
            bottomAnchored = upward;
            setPanelsAtRest();
        }
        // Raises the window so that its bottom, where the collapsed row sits, stays at the
        // computed y. With height 240 and collapsed height 48, y moves up by 192.
        if (upward)
            y -= height - collapsedSize.height;
        // Only a popup coming back from hidden or dismissed cancels the fade-outs and fades in; a
        // move while showing does not.
        boolean appearing = dismissed || hidden;
        if (appearing) {
            hideAnimation.cancel();
            dismissAnimation.cancel();
        }
        // update moves and resizes a showing popup in place; otherwise the popup is sized and
        // shown at absolute screen offsets, given NO_GRAVITY.
        if (popup.isShowing())
            popup.update(x, y, width, height);
        else {
            popup.setWidth(width);
            popup.setHeight(height);
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        }
        if (appearing) {
            dismissed = false;
            hidden = false;
            showAnimation.start();
        }
        // Kept for the early return above.
        previousContentRect.set(contentRect);
    }

    public void hide() {
        // Nothing to do when the popup is already dismissed or hidden.
        if (dismissed || hidden)
            return;
        // Set before the fade, so a show during the fade counts as appearing and cancels it.
        hidden = true;
        showAnimation.cancel();
        hideAnimation.start();
        previousContentRect.setEmpty();
    }
}
