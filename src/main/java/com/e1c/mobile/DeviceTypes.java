/*
 * Decodes the messages of a screen tile stream on the viewing side and rebuilds the shared screen
 * from them. SessionTask reads a short type and subtype from the message, then the fields that
 * subtype carries, and stores the stream header, frame number and tile counts on the channel.
 * Tiles are PNGs drawn onto the channel's drawing bitmap at their position. Once a frame's
 * declared tile count has arrived, frameReceived copies the drawing for display and acknowledges
 * the frame number to the peer.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;

/**
 * Work on the messages of the calls' devices.
 */
public final class DeviceTypes {
    /**
     * Kind 3 handles one message that came over a screen tile channel: the peer's hello, the
     * shared screen's header, size, frames and tiles, and the viewer's acknowledgements.
     */
    public static final class SessionTask implements Runnable {
        public final int kind;
        public final TileStreamChannel channel;
        public final ByteBuffer message;

        public SessionTask(int kind, TileStreamChannel channel, ByteBuffer message) {
            this.kind = kind;
            this.channel = channel;
            this.message = message;
        }

        @Override
        public void run() {
            // Only kind 3 is handled; any other kind ends the task without reading the message.
            if (kind != 3)
                return;
            TileStreamChannel channel = this.channel;
            ByteBuffer message = this.message;
            short type = message.getShort();
            short subtype = message.getShort();
            // Type 7168 is the peer's hello and 7169 carries every stream message; other types are
            // ignored.
            if (type == 7168) {
                // The peer is listening: a header that could not be sent before goes now.
                channel.ready = true;
                if (channel.currentHeader.sessionId != 0)
                    channel.sendHeader(channel.currentHeader);
                return;
            }
            if (type != 7169)
                return;
            switch (subtype) {
                case 0: {
                    // The header fields are read in this order: session id, width, height and dpi
                    // as shorts, then a colour depth byte.
                    ChannelState header = new ChannelState(message.getShort(), message.getShort(), message.getShort(),
                            message.getShort(), message.get());
                    header.originX = header.sessionId;
                    channel.pendingHeader = header;
                    channel.frameBuffer.format = header;
                    channel.observer.attachSource(channel.frameBuffer);
                    break;
                }
                case 1:
                    // A close only counts for the session that is open now; the reset header has
                    // session id 0.
                    if (channel.pendingHeader.sessionId == message.getShort()) {
                        channel.pendingHeader = new ChannelState();
                        channel.active = false;
                        channel.observer.detachSource();
                    }
                    break;
                case 2:
                    // Frame start holds a skipped short, the frame number that the acknowledgement
                    // echoes, a skipped int and the number of tiles to expect; with zero tiles the
                    // frame is shown at once.
                    message.getShort();
                    channel.receivedFrame = message.getShort();
                    message.getInt();
                    channel.tilesExpected = message.getShort();
                    channel.tilesReceived = 0;
                    if (channel.tilesExpected == 0)
                        frameReceived(channel);
                    break;
                case 3: {
                    message.getShort();
                    message.getShort();
                    short x = message.getShort();
                    short y = message.getShort();
                    // The PNG is prefixed by its length as an int.
                    byte[] png = new byte[message.getInt()];
                    message.get(png);
                    CertChainValidator surface = channel.sendQueue;
                    Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
                    if (surface.trustAnchors != null && tile != null)
                        ((Canvas) surface.trustAnchors).drawBitmap(tile, x, y, (Paint) surface.factory);
                    // The count rises even when decoding fails or nothing is drawn, so the frame
                    // still completes.
                    if (++channel.tilesReceived == channel.tilesExpected)
                        frameReceived(channel);
                    break;
                }
                case 4: {
                    // The shared screen has a new size: the drawing starts again at that size, and
                    // the tiles that follow fill it.
                    message.getShort();
                    ChannelState header = channel.pendingHeader;
                    short width = message.getShort(), height = message.getShort();
                    header.dpi = message.getShort();
                    CertChainValidator surface = channel.sendQueue;
                    // A new bitmap and canvas are made only if the size changed and a drawing
                    // already exists.
                    if ((header.width != width || header.height != height) && surface.pathValidator != null) {
                        surface.pathValidator = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        surface.trustAnchors = new Canvas((Bitmap) surface.pathValidator);
                    }
                    header.width = width;
                    header.height = height;
                    break;
                }
                case 4096:
                    // The viewer has the stream open and has drawn what came: the next frame may go.
                    channel.paused = false;
                    channel.dirty = true;
                    new StateRunnable(channel, 2).run();
                    break;
                case 4097:
                    channel.paused = true;
                    channel.dirty = false;
                    break;
            }
        }

        /**
         * Shows the frame drawn so far and asks the peer for the next one.
         */
        public static void frameReceived(TileStreamChannel channel) {
            Bitmap drawn = (Bitmap) channel.sendQueue.pathValidator;
            if (drawn == null || !channel.active)
                return;
            // A copy, so that tiles of the next frame drawn into the shared bitmap do not change
            // the preview being shown.
            Bitmap preview = drawn.copy(Bitmap.Config.ARGB_8888, false);
            channel.frameBuffer.preview = preview;
            PrintLayout layout = channel.frameBuffer.layout;
            if (layout != null)
                App.sActivity.runOnUiThread(new Runnables.ArgsRunnable(5, layout, preview));
            // Six bytes: type 7169, subtype 4096 and the frame number from the last frame start.
            ByteBuffer ack = ByteBuffer.allocateDirect(6);
            ack.putShort((short) 7169);
            ack.putShort((short) 4096);
            ack.putShort(channel.receivedFrame);
            channel.sendBuffer(ack);
        }
    }
}
