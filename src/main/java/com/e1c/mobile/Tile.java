package com.e1c.mobile;

/**
 * One square of a shared screen: its top left corner and its pixels as PNG.
 */
public final class Tile {
    /**
     * As shorts, the corner coordinates range from -32768 to 32767.
     */
    public short x, y;
    public byte[] pngData;
}
