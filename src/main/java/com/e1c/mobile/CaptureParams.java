package com.e1c.mobile;

import android.graphics.Matrix;

/**
 * How a taken picture is to be turned before it is shown and saved.
 */
public final class CaptureParams {
    /**
     * Rotation (and mirroring) to apply, or null when the picture is kept as taken.
     */
    public Matrix matrix;
    /**
     * Whether the picture is also mirrored; read it together with matrix and rotation.
     */
    public boolean mirrored;
    /**
     * Rotation in degrees that the matrix applies.
     */
    public int rotation;
}
