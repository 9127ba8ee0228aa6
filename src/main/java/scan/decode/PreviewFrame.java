package scan.decode;

import android.graphics.Rect;

/**
 * One camera preview frame (NV21, luminance first) and the part of it under the viewfinder.
 */
public final class PreviewFrame {
    public byte[] data;
    public int width;
    public int height;
    public Rect frame;

    /**
     * Fails with a clear message before any read of data; the size and frame are not checked.
     */
    public void validate() {
        if (data == null)
            throw new NullPointerException("preview frame without data");
    }
}
