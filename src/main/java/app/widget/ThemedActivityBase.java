package app.widget;

public abstract class ThemedActivityBase extends ComponentBase {
    /**
     * Every subclass passes null for both superclass constructor arguments.
     */
    protected ThemedActivityBase() {
        super(null, null);
    }
}
