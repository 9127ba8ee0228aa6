/*
 * Cuts each screen frame into 128-pixel squares, PNG-encodes only the squares whose pixels differ
 * from the previous frame, and hands the tiles to every registered channel. onFrame converts
 * frames from I420 to an upright ARGB bitmap on the background pool. update then diffs that bitmap
 * against the stored bitmap and tile list, which are the state carried from one frame to the next.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.webrtc.VideoFrame;

/**
 * Turns the shared screen's frames into 128-pixel PNG tiles and feeds the registered tile
 * channels: a channel gets every tile when it joins or the size changes, and afterwards only the
 * tiles that changed. As the screen capture's sinks read them, stop() tells that the capture runs
 * and start() that it has ended.
 */
public final class ChannelRegistry implements FrameSink, TileStreamCallback {
    /**
     * Edge tiles are smaller: a 300-pixel-wide frame gives tiles at x = 0, 128 and 256, the last
     * one 44 pixels wide.
     */
    public static final int TILE_SIZE = 128;

    public final ArrayList<TileStreamChannel> channels = new ArrayList<>();
    public boolean running;
    /**
     * The last frame, every tile of it, its index and its time in milliseconds.
     */
    public Bitmap bitmap;
    /**
     * Row-major, one entry per tile position of the last frame; update reuses entries by index
     * when that tile's pixels did not change.
     */
    public ArrayList<Tile> tiles = new ArrayList<>();
    public short tileSource;
    public int tileFlags;

    @Override
    public void start() {
        ThreadPools.background.execute(() -> {
            running = false;
            new StateResetRunnable(this, 0).run();
        });
    }

    @Override
    public void stop() {
        ThreadPools.background.execute(() -> {
            running = true;
            new StateResetRunnable(this, 1).run();
        });
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Retaining keeps the frame valid after onFrame returns, while the queued task still reads
        // it; the finally releases that hold even if conversion or update throws.
        frame.retain();
        ThreadPools.background.execute(() -> {
            try {
                update(toBitmap(frame), (int) (frame.getTimestampNs() / 1000000));
            } finally {
                frame.release();
            }
        });
    }

    public void update(Bitmap next, int timeMs) {
        int width = next.getWidth(), height = next.getHeight();
        // The first frame, or any change of size, counts every tile as changed, because old tiles
        // can no longer be matched by index.
        boolean resized = bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height;
        ArrayList<Tile> all = new ArrayList<>();
        ArrayList<Tile> changed = new ArrayList<>();
        int index = 0;
        for (int y = 0; y < height; y += TILE_SIZE)
            for (int x = 0; x < width; x += TILE_SIZE, index++) {
                int w = Math.min(TILE_SIZE, width - x), h = Math.min(TILE_SIZE, height - y);
                // An unchanged tile reuses the previous Tile object and its PNG, so only changed
                // areas are encoded again.
                if (!resized && samePixels(bitmap, next, x, y, w, h)) {
                    all.add(tiles.get(index));
                    continue;
                }
                Tile tile = new Tile();
                tile.x = (short) x;
                tile.y = (short) y;
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(next, x, y, w, h).compress(Bitmap.CompressFormat.PNG, 100, png);
                tile.pngData = png.toByteArray();
                all.add(tile);
                changed.add(tile);
            }
        bitmap = next;
        tiles = all;
        tileSource++;
        tileFlags = timeMs;
        // A channel whose size differs from the frame (one that just joined, or every channel
        // after a resize) is resized and sent the full list; the others get only the changed
        // tiles, which may be none.
        for (TileStreamChannel channel : channels) {
            if (channel.width != width || channel.height != height) {
                channel.resize((short) width, (short) height);
                channel.updateTiles(all, tileSource, tileFlags);
            } else {
                channel.updateTiles(changed, tileSource, tileFlags);
            }
        }
    }

    public static boolean samePixels(Bitmap a, Bitmap b, int x, int y, int w, int h) {
        // Both regions are copied with stride w and compared as ARGB ints, so a single differing
        // pixel marks the tile as changed.
        int[] first = new int[w * h], second = new int[w * h];
        a.getPixels(first, 0, w, x, y, w, h);
        b.getPixels(second, 0, w, x, y, w, h);
        return Arrays.equals(first, second);
    }

    /**
     * The frame's pixels (BT.601 YUV turned into RGB), upright.
     */
    public static Bitmap toBitmap(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            int width = i420.getWidth(), height = i420.getHeight();
            ByteBuffer dataY = i420.getDataY(), dataU = i420.getDataU(), dataV = i420.getDataV();
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    // BT.601 studio range: Y=16 with U=V=128 gives c=d=e=0, which is black; Y=235
                    // gives c=219 and (298*219+128)>>8 = 255, which is white. Chroma is subsampled
                    // 2x2, hence row/2 and col/2.
                    int c = (dataY.get(row * i420.getStrideY() + col) & 0xff) - 16;
                    int d = (dataU.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
                    int e = (dataV.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
                    int r = clamp((298 * c + 409 * e + 128) >> 8);
                    int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                    int b = clamp((298 * c + 516 * d + 128) >> 8);
                    pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            if (frame.getRotation() == 0)
                return bitmap;
            Matrix turn = new Matrix();
            turn.postRotate(frame.getRotation());
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, false);
        } finally {
            // toI420 yields a buffer that this method must release, and it is released here even
            // if conversion fails.
            i420.release();
        }
    }

    public static int clamp(int value) {
        // Keeps a colour channel in 0..255: 300 becomes 255 and -5 becomes 0.
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
