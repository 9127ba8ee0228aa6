package com.e1c.mobile;

/**
 * Told when a remote screen opens or closes on a tile channel.
 */
public interface VideoSourceListener {
    void attachSource(PrintPage source);

    /**
     * Takes no source; it is called when the screen closes.
     */
    void detachSource();
}
