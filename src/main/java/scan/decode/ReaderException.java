package scan.decode;

/**
 * A frame that could not be read. Thrown often, so one shared instance without a stack trace serves.
 */
public class ReaderException extends Exception {
    private static final ReaderException INSTANCE = new ReaderException();

    protected ReaderException() {
        // No message or cause, and no suppression or stack trace, so throwing the shared instance
        // costs no trace capture.
        super(null, null, false, false);
    }

    public static ReaderException getInstance() {
        return INSTANCE;
    }
}
