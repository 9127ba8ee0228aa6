/*
 * Four-field record; callers also store a width and a height in x and y.
 */
package app.videocall.webrtc;

public final class VideoBounds {
    public int x = 0;
    public int y = 0;
    public int rotation = 0;
    public boolean mirrored = false;

    public VideoBounds() {
    }
}
