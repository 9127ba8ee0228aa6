package scan.decode;

/**
 * A point of a found barcode, in the coordinates of the decoded frame.
 */
public final class ResultPoint {
    /**
     * Both coordinates are final, so a point never changes once made.
     */
    public final float x;
    public final float y;

    public ResultPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
