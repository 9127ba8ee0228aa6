package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * Hands the video's size to the view that keeps its aspect ratio.
 */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoSurfaceListener listener;

    public VideoSizeListener(VideoSurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Stores the size on the owner before requestLayout, so the next measure uses the new
        // aspect ratio.
        listener.owner.videoWidth = width;
        listener.owner.videoHeight = height;
        listener.owner.requestLayout();
    }
}
