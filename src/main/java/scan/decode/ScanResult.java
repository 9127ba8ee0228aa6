package scan.decode;

/**
 * A decoded barcode: its text, its format (zxing's BarcodeFormat ordinal + 1) and the points where it was found.
 */
public final class ScanResult {
    public String text;
    public int format;
    /**
     * Null when zxing gave no points; single entries may be null.
     */
    public ResultPoint[] resultPoints;
}
