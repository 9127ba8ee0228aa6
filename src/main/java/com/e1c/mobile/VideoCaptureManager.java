package com.e1c.mobile;

import org.webrtc.VideoFrame;

import java.util.ArrayList;

/**
 * The screen capture shared by a call's consumers.
 */
public final class VideoCaptureManager {
    /**
     * Passes the screen capturer's events to the registered sinks. As the sinks read them, stop()
     * tells that the capture runs and start() that it has ended.
     */
    public static class CaptureState {
        public final int kind;
        /**
         * Guarded by this object's lock. addListener skips null and duplicates.
         */
        public final ArrayList<FrameSink> listeners = new ArrayList<>();

        public CaptureState(int kind) {
            this.kind = kind;
        }

        public synchronized void addListener(FrameSink listener) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }

        public synchronized void removeListener(FrameSink listener) {
            listeners.remove(listener);
        }

        /**
         * Works on a copy taken under the lock, so sinks are called outside it and may add or
         * remove themselves while being called.
         */
        public synchronized FrameSink[] sinks() {
            return listeners.toArray(new FrameSink[0]);
        }

        public void onStarted() {
            for (FrameSink sink : sinks())
                sink.stop();
        }

        public void onStopped() {
            for (FrameSink sink : sinks())
                sink.start();
        }

        public void onFrame(VideoFrame frame) {
            for (FrameSink sink : sinks())
                sink.onFrame(frame);
        }
    }
}
