/*
 * Media settings record: a stalled flag and a level that starts at 1.
 */
package app.videocall.webrtc;

public final class MediaOptions {
    public boolean stalled;
    public int level = 1;

    public MediaOptions() {
    }
}
