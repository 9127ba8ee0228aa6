/*
 * Opens the video at the activity's resultPath for playback once the TextureView's surface is
 * ready. It creates the activity's MediaPlayer, renders it into the texture, attaches the size and
 * prepared listeners and prepares it. MediaPreparedListener then sets up the seek bar, and
 * ProgressUpdater reads the player. Size changes and frame updates are ignored.
 */
package com.e1c.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {

    public final CaptureActivity activity;
    public final AspectRatioTextureView owner;

    public VideoSurfaceListener(CaptureActivity activity, AspectRatioTextureView owner) {
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The player is stored on the activity, where the other listeners and the progress loop
        // read it; on failure it goes back to null, which stops that loop.
        activity.mediaPlayer = new MediaPlayer();
        try {
            activity.mediaPlayer.setSurface(new Surface(surface));
            // Both listeners are attached before prepare, so they are in place when preparation
            // completes.
            activity.mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            activity.mediaPlayer.setDataSource(activity.resultPath);
            activity.mediaPlayer.setOnPreparedListener(new MediaPreparedListener(0, this));
            // prepare() is synchronous; an IOException logs and releases the player.
            activity.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            activity.mediaPlayer.release();
            activity.mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to other code rather than to the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
