package com.e1c.mobile;

/**
 * The registry that feeds a tile channel with the shared screen's tiles.
 */
public interface TileStreamCallback {
}
