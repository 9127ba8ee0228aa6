package scan.decode;

import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

/**
 * Turns luminance into black and white. At threshold 1 (its initial setting) it is zxing's hybrid binarizer, the
 * rows it gives 1-D readers included; below 1 a pixel is black when its luminance is under (threshold + bias) of
 * full white, for frames the adaptive method cannot read. After a change of settings, changed makes the next read
 * start afresh.
 */
public final class Binarizer extends com.google.zxing.Binarizer {
    public float threshold = 1.0F;
    public float bias;
    public boolean changed = true;
    private BitMatrix matrix;

    public Binarizer(com.google.zxing.LuminanceSource source) {
        super(source);
    }

    @Override
    public BitArray getBlackRow(int y, BitArray row) throws com.google.zxing.NotFoundException {
        // At 1 or above a new hybrid binarizer is built for each row, not cached.
        if (threshold >= 1.0F)
            return new HybridBinarizer(getLuminanceSource()).getBlackRow(y, row);
        // Below 1 every row is cut from the one cached matrix.
        return getBlackMatrix().getRow(y, row);
    }

    @Override
    public BitMatrix getBlackMatrix() throws com.google.zxing.NotFoundException {
        // The cache is dropped only through changed; setting threshold or bias alone leaves the
        // old matrix in use.
        if (matrix != null && !changed)
            return matrix;
        changed = false;
        if (threshold >= 1.0F) {
            matrix = new HybridBinarizer(getLuminanceSource()).getBlackMatrix();
            return matrix;
        }
        int width = getWidth(), height = getHeight();
        // Threshold 0.4 and bias 0.1 give round(127.5) = 128, so luminance 0..127 is black.
        int limit = Math.round((threshold + bias) * 255);
        byte[] luminance = getLuminanceSource().getMatrix();
        matrix = new BitMatrix(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // & 0xFF reads the signed byte as 0..255.
                if ((luminance[y * width + x] & 0xFF) < limit)
                    matrix.set(x, y);
            }
        }
        return matrix;
    }

    @Override
    public com.google.zxing.Binarizer createBinarizer(com.google.zxing.LuminanceSource source) {
        // The copy takes threshold and bias; its cache starts empty.
        Binarizer binarizer = new Binarizer(source);
        binarizer.threshold = threshold;
        binarizer.bias = bias;
        return binarizer;
    }
}
