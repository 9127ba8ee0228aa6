/*
 * Feeds frames received as a FrameSink into a WebRTC VideoSource by handing them to that source's
 * capturer observer.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class VideoSourceCapturer implements FrameSink {

    public final VideoSource source;

    public VideoSourceCapturer(VideoSource videoSource) {
        this.source = videoSource;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The observer is fetched from the source on each call and the frame passes on unchanged.
        source.getCapturerObserver().onFrameCaptured(frame);
    }

    @Override
    public void start() {
        source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void stop() {
        source.getCapturerObserver().onCapturerStarted(true);
    }
}
