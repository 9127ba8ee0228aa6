package B;

/**
 * A width (b) and height (c) in pixels: the sizes of the floating toolbar's panels and overflow button.
 */
public final class l_2 {
    public int b;
    public int c;
}
