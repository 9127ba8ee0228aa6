/*
 * Sends a screen picture as 128-pixel PNG tiles over a WebRTC data channel, as binary messages
 * that each start with two fixed shorts. resize sets the size and builds an empty tile grid;
 * updateTiles copies new tile data into that grid, sends a header once per session, then calls
 * flushTiles. flushTiles sends an optional size message, one frame message with the tile count,
 * and one message per tile holding data. Session ids come from a static counter shared by every
 * instance. setDataChannel must supply a channel before any send, because sendBuffer uses it
 * directly.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.webrtc.DataChannel;

import app.videocall.webrtc.VideoCallPeer;

public final class TileStreamChannel implements ChannelEntry {

    /**
     * Static, so ids rise across all channels in the process; being a short, it wraps past 32767
     * to negative values.
     */
    public static short sessionCounter = 0;

    public final VideoSourceListener observer;
    public final TileStreamCallback callback;
    public DataChannel dataChannel;
    public final CertChainValidator sendQueue;
    public final PrintPage frameBuffer;
    public short zoomLevel;
    public short originX;
    public short originY;
    public boolean started = false;
    public boolean ready = false;
    public boolean paused = false;

    /**
     * A sessionId of 0 means no header has been sent yet, which makes updateTiles open a new
     * session.
     */
    public ChannelState currentHeader = new ChannelState();
    public ChannelState pendingHeader = new ChannelState();
    public short width = 0;
    public short height = 0;

    public boolean dirty = false;
    public boolean hasPendingTiles = false;
    public boolean active = true;
    public boolean sizeChanged = false;
    public int timestamp = 0;
    public short frameIndex = 0;
    /**
     * Grid of cols * rows tiles in row order, rebuilt by resize; a null pngData marks a tile with
     * nothing to send.
     */
    public ArrayList<Tile> tiles = new ArrayList<>();
    /**
     * The remote frame being received: its index, and its tiles announced and arrived.
     */
    public short receivedFrame = 0;
    public int tilesExpected = 0;
    public int tilesReceived = 0;

    public TileStreamChannel(VideoCallPeer videoCallPeer, TileStreamCallback tileStreamCallback) {
        sendQueue = new CertChainValidator(1);
        frameBuffer = new PrintPage();
        observer = videoCallPeer;
        callback = tileStreamCallback;
    }

    /**
     * Header message of 13 bytes: six shorts (12 bytes) plus the colorDepth byte; nothing is sent
     * while ready is false.
     */
    public void sendHeader(ChannelState state) {
        if (!ready) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(13);
        buffer.putShort((short) 7169);
        buffer.putShort((short) 0);
        buffer.putShort(state.sessionId);
        buffer.putShort(state.width);
        buffer.putShort(state.height);
        buffer.putShort(state.dpi);
        buffer.put(state.colorDepth);
        sendBuffer(buffer);
    }

    public void updateTiles(ArrayList<Tile> updatedTiles, short frameIdx, int timestampMs) {
        if (!started) {
            return;
        }

        frameIndex = frameIdx;
        timestamp = timestampMs;

        if (currentHeader.sessionId == 0) {
            // The counter is pre-incremented, so the first session id is 1, not the 0 that means
            // no session.
            ChannelState newHeader = new ChannelState(
                    ++sessionCounter,
                    width,
                    height,
                    (short) Utils.getScreenDpi(),
                    (byte) 0);
            currentHeader = newHeader;
            // Cleared because the header just built already carries the current width and height.
            sizeChanged = false;
            sendHeader(newHeader);
        }

        // Copy tile data into internal tile grid
        for (Tile src : updatedTiles) {
            // Tiles are 128 px, and the grid is indexed row by row with cols = ceil(width / 128);
            // for example, a width of 300 gives 3 columns. The grid must already be sized by
            // resize, or get throws IndexOutOfBoundsException.
            int col = src.x / 128;
            int row = src.y / 128;
            int cols = (int) Math.ceil((double) width / 128.0);
            Tile dst = tiles.get(row * cols + col);
            dst.x = src.x;
            dst.y = src.y;
            dst.pngData = src.pngData;
        }

        // flushTiles sends only when dirty is also set; otherwise the copied tiles wait in the
        // grid for a later flush.
        hasPendingTiles = true;
        flushTiles();
    }

    public void setDataChannel(DataChannel channel) {
        // The old channel's observer is removed so it no longer calls back into this object.
        DataChannel prev = dataChannel;
        if (prev != null) {
            prev.unregisterObserver();
        }
        if (channel == null) {
            return;
        }
        dataChannel = channel;
        // The 8-byte hello (two shorts and the int 1) goes out only if the channel is already open
        // at this point.
        if (channel.state() == DataChannel.State.OPEN) {
            ByteBuffer hello = ByteBuffer.allocateDirect(8);
            hello.putShort((short) 7168);
            hello.putShort((short) 0);
            hello.putInt(1);
            sendBuffer(hello);
        }
        dataChannel.registerObserver(new ChannelObserver(this, channel));
        if (callback != null) {
            ThreadPools.background.execute(new StateRunnable(this, 0));
        }
    }

    public void resize(short newWidth, short newHeight) {
        width = newWidth;
        height = newHeight;
        sizeChanged = true;
        // Example: 300 x 200 gives 3 columns and 2 rows, so 6 empty tiles; tile data not yet
        // flushed is dropped, and sizeChanged makes the next flush send a size message.
        tiles.clear();
        int cols = (int) Math.ceil((double) newWidth / 128.0);
        int rows = (int) Math.ceil((double) newHeight / 128.0);
        int total = cols * rows;
        tiles = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            tiles.add(new Tile());
        }
    }

    public void sendBuffer(ByteBuffer buffer) {
        // The puts leave the position at the end; rewinding makes the whole buffer remaining,
        // otherwise an empty message would go out.
        buffer.rewind();
        dataChannel.send(new DataChannel.Buffer(buffer, true));
    }

    public void flushTiles() {
        if (!dirty || !hasPendingTiles) {
            return;
        }

        // Send size message if changed
        if (sizeChanged) {
            // The new size is written into currentHeader itself, so later messages from this
            // object carry it; the size message is 12 bytes, six shorts without colorDepth.
            ChannelState header = currentHeader;
            header.width = width;
            header.height = height;
            sizeChanged = false;

            ByteBuffer sizeMsg = ByteBuffer.allocateDirect(12);
            sizeMsg.putShort((short) 7169);
            sizeMsg.putShort((short) 4);
            sizeMsg.putShort(header.sessionId);
            sizeMsg.putShort(header.width);
            sizeMsg.putShort(header.height);
            sizeMsg.putShort(header.dpi);
            sendBuffer(sizeMsg);
        }

        // Count tiles with data
        int tileCount = 0;
        for (Tile tile : tiles) {
            if (tile.pngData != null) {
                tileCount++;
            }
        }

        dirty = false;
        short sessionId = currentHeader.sessionId;
        short fIndex = frameIndex;
        int ts = timestamp;

        // Send frame message
        ByteBuffer frameMsg = ByteBuffer.allocateDirect(14);
        frameMsg.putShort((short) 7169);
        frameMsg.putShort((short) 2);
        frameMsg.putShort(sessionId);
        frameMsg.putShort(fIndex);
        frameMsg.putInt(ts);
        frameMsg.putShort((short) tileCount);
        sendBuffer(frameMsg);

        // Send each tile
        for (Tile tile : tiles) {
            if (tile.pngData == null) {
                continue;
            }

            ByteBuffer pngBuffer = ByteBuffer.wrap(tile.pngData);
            short sid = currentHeader.sessionId;
            short fi = frameIndex;
            short tx = tile.x;
            short ty = tile.y;

            // A 16-byte prefix of six shorts and the int PNG length precedes the bytes, so a
            // 1000-byte PNG gives a 1016-byte message.
            ByteBuffer tileMsg = ByteBuffer.allocateDirect(16 + pngBuffer.capacity());
            tileMsg.putShort((short) 7169);
            tileMsg.putShort((short) 3);
            tileMsg.putShort(sid);
            tileMsg.putShort(fi);
            tileMsg.putShort(tx);
            tileMsg.putShort(ty);
            tileMsg.putInt(pngBuffer.capacity());

            pngBuffer.rewind();
            tileMsg.put(pngBuffer);

            sendBuffer(tileMsg);
            // Clearing the data means a later flush sends only tiles updated since this one.
            tile.pngData = null; // Release data
        }

        hasPendingTiles = false;
    }
}
