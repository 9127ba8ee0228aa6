package com.e1c.mobile;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes: mode 1 by area, any other mode by width.
 */
@SuppressWarnings("deprecation")
public final class SizeComparator implements Comparator<Camera.Size> {
    public final int mode;

    public SizeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Camera.Size a, Camera.Size b) {
        if (mode == 1)
            return Long.compare((long) a.width * a.height, (long) b.width * b.height);
        return Integer.compare(a.width, b.width);
    }
}
