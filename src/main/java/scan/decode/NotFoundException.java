package scan.decode;

/**
 * No barcode was found in the frame.
 */
public final class NotFoundException extends ReaderException {
    /**
     * The only instance; the private constructor allows no other, and it has no stack trace.
     */
    static final NotFoundException INSTANCE = new NotFoundException();

    private NotFoundException() {
    }
}
