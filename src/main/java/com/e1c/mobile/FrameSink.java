/*
 * Declares a video frame receiver that can be started and stopped.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;

public interface FrameSink {
  void onFrame(VideoFrame frame);

  void start();

  void stop();
}
