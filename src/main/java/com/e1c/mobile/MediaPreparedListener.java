/*
 * Once a MediaPlayer is prepared, it sets up the player screen of a CaptureActivity. The seek bar
 * range becomes the duration in milliseconds, the duration label shows it formatted, and playback
 * moves to the start. Kind 0 reaches the activity through a VideoSurfaceListener, and any other
 * kind takes the activity as the target.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {

    public final int kind;
    public final Object target;

    public MediaPreparedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        switch (kind) {
        case 0:
            VideoSurfaceListener listener = (VideoSurfaceListener)target;
            int videoDuration = listener.activity.mediaPlayer.getDuration();
            listener.activity.seekBar.setMax(videoDuration);
            listener.activity.durationText.setText(listener.activity.formatTime(videoDuration));
            listener.activity.mediaPlayer.seekTo(0);
            break;
        default:
            CaptureActivity activity = (CaptureActivity)target;
            int audioDuration = activity.mediaPlayer.getDuration();
            activity.seekBar.setMax(audioDuration);
            activity.durationText.setText(activity.formatTime(audioDuration));
            activity.mediaPlayer.seekTo(0);
        }
    }

}
