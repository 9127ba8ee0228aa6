package scan.decode;

/**
 * A source turned a quarter turn counter-clockwise, so that a one-dimensional code held across the frame is read
 * along its bars.
 */
public final class RotatedSource extends com.google.zxing.LuminanceSource {
    private final byte[] matrix;

    public RotatedSource(com.google.zxing.LuminanceSource source) {
        // Width and height swap.
        super(source.getHeight(), source.getWidth());
        int width = source.getWidth(), height = source.getHeight();
        byte[] original = source.getMatrix();
        matrix = new byte[original.length];
        for (int y = 0; y < height; y++) {
            // In a source 3 wide and 2 high, pixel (0, 0) goes to (3 - 1 - 0) * 2 + 0 = 4. That is
            // row 2, column 0 of the 2-wide result.
            for (int x = 0; x < width; x++)
                matrix[(width - 1 - x) * height + y] = original[y * width + x];
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        // A null or short row is replaced; a longer one is filled in its first width bytes only.
        if (row == null || row.length < width)
            row = new byte[width];
        System.arraycopy(matrix, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // The internal array itself; a caller's writes change this source.
        return matrix;
    }
}
