/*
 * Crops a preview frame to the scan rectangle and serves only its luminance plane, in the shape
 * zxing's readers expect.
 */
package scan.decode;

import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * The luminance of a YUV preview frame, cropped to the given rectangle; reads go to zxing's planar YUV source.
 */
public final class LuminanceSource extends com.google.zxing.LuminanceSource {
    public final byte[] yuvData;
    public final int dataWidth;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    private final PlanarYUVLuminanceSource source;

    public LuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The false means no horizontal flip; zxing rejects a crop that does not fit inside
        // dataWidth × dataHeight by throwing IllegalArgumentException.
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
