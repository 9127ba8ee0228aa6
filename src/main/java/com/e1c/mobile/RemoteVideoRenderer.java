/*
 * Draws remote WebRTC video as its parent renderer does, while tracking the rotated frame size and
 * telling the containing view on the UI thread when it changes.
 */
package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public final class RemoteVideoRenderer extends SurfaceViewRenderer {
    /**
     * getSize returns this very object, so callers see later updates; starting at 0 x 0, the first
     * nonzero frame counts as a change.
     */
    public final Size frameSize = new Size(0, 0);

    public RemoteVideoRenderer(Context context) {
        super(context);
    }

    public Size getSize() {
        return frameSize;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        
        if (frameSize.width != width || frameSize.height != height) {
            frameSize.width = width;
            frameSize.height = height;
            // A parent of another type makes this cast throw ClassCastException.
            UIRTCVideoRendererView parent = (UIRTCVideoRendererView) getParent();
            if (parent != null) {
                App.sActivity.runOnUiThread(new UiActionTask(2, parent));
            }
        }
        
        super.onFrame(frame);
    }
}
