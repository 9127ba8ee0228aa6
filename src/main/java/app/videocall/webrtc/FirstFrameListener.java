/*
 * Camera event listener. When the capturer delivers its first frame, it has the manager post the
 * current capture device for the local peer.
 */
package app.videocall.webrtc;

import com.e1c.mobile.CameraEventsAdapter;

public final class FirstFrameListener extends CameraEventsAdapter {
    public final VideoCallManager owner;

    public FirstFrameListener(VideoCallManager videoCallManager) {
        this.owner = videoCallManager;
    }

    @Override
    public final void onFirstFrameAvailable() {
        this.owner.reportCaptureDevice();
    }
}
