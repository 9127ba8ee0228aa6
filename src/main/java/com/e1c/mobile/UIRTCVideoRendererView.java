/*
 * Shows a WebRTC video track in a single renderer child, created lazily, and sizes that renderer
 * to the view. Tracks are looked up by id in the SparseArray held in CertChainValidator's
 * pathValidator field, and trackId stays -1 while no track is attached. addVideoTrack creates or
 * reuses the renderer and swaps its sink. setVisible removes and re-adds the renderer but keeps
 * trackId, and detachNative removes the sink and releases the renderer. layoutRenderer places the
 * renderer whenever the size or the mode changes.
 */
package com.e1c.mobile;

import android.content.Context;
import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {

    public RemoteVideoRenderer renderer;
    /**
     * Id of the attached track, or -1 when there is none.
     */
    public int trackId;
    public boolean mirror;
    /**
     * 1 stretches the renderer to the bounds; any other value fits the frame inside them.
     */
    public int videoMode;

    public UIRTCVideoRendererView(Context context) {
        super(context);
    }

    public static IView create(long nativeObject) {
        UIRTCVideoRendererView view = new UIRTCVideoRendererView(App.sActivity.getApplicationContext());
        view.videoMode = 1;
        view.trackId = -1;
        view.mirror = false;
        view.nativeObject = nativeObject;

        return view;
    }

    @Override
    public final void doSyncChildren(IView[] children) {}

    public void setMirror(boolean mirrorEnable) {
        mirror = mirrorEnable;
        if (renderer != null)
            renderer.setMirror(mirrorEnable);
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
        layoutRenderer();
    }

    public void addVideoTrack(long trackID, boolean onTop) {

        // onTop and the EGL context only take effect when the renderer is first created; later
        // calls keep the existing renderer and only change the track.
        if (renderer == null) {
            renderer = new RemoteVideoRenderer(App.sActivity.getApplicationContext());
            EglBase eglBase = (EglBase) CertChainValidator.getInstance().trustAnchors;
            renderer.init(eglBase.getEglBaseContext(), null);
            renderer.setZOrderMediaOverlay(!onTop);
            renderer.setMirror(mirror);
            addView(renderer);
        }
        else {
            detachTrack(); // Doesn't set trackId to -1
            trackId = -1;
        }

        VideoTrack svc = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().pathValidator).get((int) trackID);
        // An id with no track leaves trackId at -1 and the renderer without a sink.
        if (svc != null) {
            // The stored frame size is zeroed before the new track starts feeding the renderer.
            renderer.frameSize.width = renderer.frameSize.height = 0;
            svc.addSink(renderer);
            trackId = (int) trackID;
        }
        renderer.requestLayout();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (renderer != null) {
            // A child count of zero means an earlier hide removed the renderer; trackId was kept,
            // so the same track is attached again.
            if (visible && trackId != -1 && getChildCount() == 0) {
                addView(renderer);
                VideoTrack svc = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().pathValidator).get(trackId);
                if (svc != null) {
                    renderer.frameSize.width = renderer.frameSize.height = 0;
                    svc.addSink(renderer);
                }
            } else if (!visible && getChildCount() == 1) {
                removeView(renderer);
                detachTrack();
            }
        }
    }

    public final void detachTrack() {
        if (trackId != -1) {
            VideoTrack svc = (VideoTrack) ((SparseArray) CertChainValidator.getInstance().pathValidator).get(trackId);
            if (svc != null)
                svc.removeSink(renderer);
        }
    }

    @Override
    public final void detachNative() {
        if (renderer != null) {
            // The renderer is only a child while the view is visible.
            if (getChildCount() == 1)
                removeView(renderer);
            detachTrack();
            renderer.release();
            renderer = null;
        }
        super.detachNative();
    }

    @Override
    public final void setBounds(float x, float y, float w, float h) {
        // Layout only runs when the size changes and the renderer is attached; the scroll offset
        // is applied on every call.
        if (this.boundsWidth != w || this.boundsHeight != h) {
            this.boundsWidth = w;
            this.boundsHeight = h;
            if (getChildCount() > 0) {
                layoutRenderer();
                renderer.requestLayout();
            }
        }
        this.scrollOffsetX = x;
        this.scrollOffsetY = y;
        scrollTo(Math.round(x), Math.round(y));
    }

    // Mode 1 stretches the renderer over the bounds; otherwise the frame is fitted keeping its aspect ratio
    public final void layoutRenderer() {
        if (renderer == null)
            return;
        int l = 0, t = 0, newW, newH;
        if (videoMode == 1) {
            newW = Math.round(boundsWidth);
            newH = Math.round(boundsHeight);
        } else {
            Size size = renderer.getSize();
            float sW = size.width, sH = size.height;
            float rW = boundsWidth, rH = boundsHeight;
            float aspect = sW / sH;
            // With bounds 400x300, a 640x360 frame has aspect 1.78, above 1.33, so fitH is 225 and
            // the frame is 400 wide at top 38 (37.5 rounded); a 480x640 frame instead gives fitW
            // 225, left 88 and a height of 300.
            if (aspect > rW / rH) {
                float fitH = rW / aspect;
                t = Math.round((rH - fitH) / 2);
                newW = Math.round(rW);
                newH = Math.round(fitH);
            } else {
                float fitW = aspect * rH;
                l = Math.round((rW - fitW) / 2);
                newW = Math.round(fitW);
                newH = Math.round(rH);
            }
        }
        renderer.layout(l, t, l + newW, t + newH);
    }

    @Override
    public final void traceViews(int level) {}
}
