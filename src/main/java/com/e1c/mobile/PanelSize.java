package com.e1c.mobile;

/**
 * A width and height in pixels: the sizes of the floating toolbar's panels and overflow button.
 */
public final class PanelSize {
    /**
     * Both stay 0 until the toolbar lays out its items.
     */
    public int width;
    public int height;
}
