/*
 * Stand-in for the native core's ZPL image encoder behind PrinterDriverZPL.encodeBitmapToGRF. The encoding
 * is self-contained, so it is done here for real: uncompressed GRF, one bit a dot, 1 printed (black).
 */
package nativecore;

import com.e1c.mobile.PrinterDriverZPL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PrinterDriverZPL.class, isInAndroidSdk = false)
public class ShadowPrinterDriverZPL {

    /** Rows of ceil(width / 8) bytes, leftmost dot in the high bit; a dark, opaque pixel is printed. */
    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        Journal.record("PrinterDriverZPL.encodeBitmapToGRF", pixels, height, width);
        int bytesPerRow = (width + 7) / 8;
        byte[] grf = new byte[height * bytesPerRow];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                int alpha = argb >>> 24;
                int luminance = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
                if (alpha >= 128 && luminance < 128)
                    grf[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return grf;
    }
}
