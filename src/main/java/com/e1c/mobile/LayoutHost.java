package com.e1c.mobile;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

/**
 * The popup of the floating toolbar: a row of item buttons above the content rect, or below it
 * when there is no room above, kept inside the parent's area. It fades in, and fades out on hide
 * and dismiss.
 */
public final class LayoutHost {
    public final Context context;
    public final View parent;
    public final PopupWindow popup;
    public final LinearLayout panel;
    public final Animator showAnimation;
    public final Animator hideAnimation;
    public final Animator dismissAnimation;
    public final Rect previousContentRect = new Rect();
    public final int[] parentLocation = new int[2];
    public boolean dismissed = true;
    public boolean hidden;

    public LayoutHost(Context context, View parent) {
        this.context = context;
        this.parent = parent;
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setStroke(1, 0xFF9E9E9E);
        background.setCornerRadius(Utils.dpToPx(context, 4));
        panel.setBackground(background);
        popup = new PopupWindow(panel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setClippingEnabled(false);
        showAnimation = ObjectAnimator.ofFloat(panel, View.ALPHA, 0, 1).setDuration(150);
        hideAnimation = ObjectAnimator.ofFloat(panel, View.ALPHA, 1, 0).setDuration(150);
        hideAnimation.addListener(new ViewAnimatorListener(1, this));
        dismissAnimation = ObjectAnimator.ofFloat(panel, View.ALPHA, 1, 0).setDuration(100);
        dismissAnimation.addListener(new ViewAnimatorListener(0, this));
    }

    public void layoutMenuItems(List<MenuItem> items, MenuItem.OnMenuItemClickListener listener) {
        panel.removeAllViews();
        for (MenuItem item : items) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(item.getTitle());
            button.setTextColor(0xFF212121);
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(view -> listener.onMenuItemClick(item));
            panel.addView(button);
        }
        previousContentRect.setEmpty();
    }

    /**
     * contentRect is in screen coordinates.
     */
    public void show(Rect contentRect) {
        if (!dismissed && !hidden && contentRect.equals(previousContentRect))
            return;
        panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = panel.getMeasuredWidth();
        int height = panel.getMeasuredHeight();
        parent.getLocationOnScreen(parentLocation);
        int minX = parentLocation[0], minY = parentLocation[1];
        int maxX = minX + parent.getWidth() - width, maxY = minY + parent.getHeight() - height;
        int x = Math.max(minX, Math.min(maxX, contentRect.centerX() - width / 2));
        int y = contentRect.top - height >= minY ? contentRect.top - height : contentRect.bottom;
        y = Math.max(minY, Math.min(maxY, y));
        boolean appearing = dismissed || hidden;
        if (appearing) {
            hideAnimation.cancel();
            dismissAnimation.cancel();
        }
        if (popup.isShowing())
            popup.update(x, y, width, height);
        else
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        if (appearing) {
            dismissed = false;
            hidden = false;
            showAnimation.start();
        }
        previousContentRect.set(contentRect);
    }

    public void hide() {
        if (dismissed || hidden)
            return;
        hidden = true;
        showAnimation.cancel();
        hideAnimation.start();
        previousContentRect.setEmpty();
    }
}
