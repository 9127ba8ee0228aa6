package com.e1c.mobile;

import java.util.HashMap;

/**
 * The core's drawing objects; cache keeps what the core reuses between draws and is cleared on
 * shutdown.
 */
public final class GraphicsImpl {
    public static final HashMap<Object, Object> cache = new HashMap<>();
}
