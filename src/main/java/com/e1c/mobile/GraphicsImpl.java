package com.e1c.mobile;

import android.graphics.Canvas;

import java.util.HashMap;

/**
 * The core's drawing objects: a GraphicsImpl lets the core draw on a canvas for one draw call, and is freed right
 * after it. cache keeps what the core reuses between draws and is cleared on shutdown.
 */
public final class GraphicsImpl {
    /**
     * Static, so every GraphicsImpl shares it.
     */
    public static final HashMap<Object, Object> cache = new HashMap<>();

    public Canvas canvas;

    /**
     * Each call makes a new wrapper; free drops only its canvas reference.
     */
    public static GraphicsImpl forCanvas(Canvas canvas) {
        GraphicsImpl graphics = new GraphicsImpl();
        graphics.canvas = canvas;
        return graphics;
    }

    /** The canvas is no longer the core's to draw on. */
    public void free() {
        canvas = null;
    }
}
