/*
 * Stand-in for the native core's PCL3 raster encoder behind PrinterDriverPCL3.coloredTIFFEncoding. The encoding
 * is self-contained, so it is done here for real, as the driver declares it: for each row its red, green and
 * blue planes (the RGB palette of ESC*r3U, a set bit a lit component), each compressed with TIFF PackBits
 * (compression mode 2).
 */
package nativecore;

import com.e1c.mobile.PrinterDriverPCL3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(value = PrinterDriverPCL3.class, isInAndroidSdk = false)
public class ShadowPrinterDriverPCL3 {

    /**
     * 3 * height entries, row by row: red, green, blue. A plane row holds ceil(width / 8) bytes, leftmost pixel
     * in the high bit; a component of 128 or more is lit, a transparent pixel is white (all lit), and so are the
     * bits past the width.
     */
    @Implementation
    protected static byte[][] coloredTIFFEncoding(int[] pixels, int height, int width) {
        Journal.record("PrinterDriverPCL3.coloredTIFFEncoding", pixels, height, width);
        int bytesPerRow = (width + 7) / 8;
        byte[][] planes = new byte[3 * height][];
        for (int y = 0; y < height; y++) {
            for (int plane = 0; plane < 3; plane++) {
                byte[] row = new byte[bytesPerRow];
                java.util.Arrays.fill(row, (byte) 0xFF);
                int shift = 16 - 8 * plane;
                for (int x = 0; x < width; x++) {
                    int argb = pixels[y * width + x];
                    boolean lit = (argb >>> 24) < 128 || ((argb >> shift) & 0xFF) >= 128;
                    if (!lit)
                        row[x / 8] &= (byte) ~(0x80 >> (x % 8));
                }
                planes[3 * y + plane] = packBits(row);
            }
        }
        return planes;
    }

    /** TIFF PackBits: runs of 2 to 128 equal bytes as (1 - n, byte), the rest as literal groups (n - 1, n bytes). */
    static byte[] packBits(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int run = 1;
            while (i + run < data.length && run < 128 && data[i + run] == data[i])
                run++;
            if (run > 1) {
                out.write(1 - run);
                out.write(data[i]);
                i += run;
                continue;
            }
            int start = i;
            while (i < data.length && i - start < 128 && (i + 1 >= data.length || data[i + 1] != data[i]))
                i++;
            out.write(i - start - 1);
            out.write(data, start, i - start);
        }
        return out.toByteArray();
    }
}
