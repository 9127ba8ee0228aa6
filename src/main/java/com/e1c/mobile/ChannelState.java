package com.e1c.mobile;

/**
 * A screen stream's header: its session id (0 for none), size, density and colour depth;
 * originX holds the id of the stream opened on the receiving side.
 */
public final class ChannelState {
    /**
     * Each of these is read with getShort from the stream message, so a value above 32767 arrives
     * negative.
     */
    public short sessionId, width, height, dpi, originX;
    public byte colorDepth;

    /**
     * Leaves sessionId at 0, which means no stream.
     */
    public ChannelState() {
    }

    public ChannelState(short sessionId, short width, short height, short dpi, byte colorDepth) {
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.colorDepth = colorDepth;
    }
}
