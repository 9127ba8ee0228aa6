/*
 * Moves a CaptureActivity's playback position display forward while media plays, running again
 * every 50 ms through the activity's progressHandler while mediaPlayer is set. The two kinds
 * differ only in how the play control is reset when playback ends: kind 0 resets an animation and
 * other kinds reset a button.
 */
package com.e1c.mobile;

import static java.lang.Math.min;

public final class ProgressUpdater implements Runnable {
    public final int kind;
    public final CaptureActivity activity;

    public ProgressUpdater(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            if (activity.mediaPlayer != null) {
                long currentTime = System.currentTimeMillis();

                if (activity.isPlaying) {
                    // Position is tracked from the wall-clock time since the last tick and capped
                    // at the duration: an elapsed 1000 plus a 50 ms delta with a 1040 ms duration
                    // gives 1040.
                    long delta = currentTime - activity.lastTickMillis;
                    activity.elapsedMillis = min(activity.elapsedMillis + delta, activity.mediaPlayer.getDuration());
                    activity.positionText.setText(activity.formatTime(activity.elapsedMillis));
                    activity.seekBar.setProgress((int) activity.elapsedMillis);

                    // Once the player has stopped, the position goes back to 0 and the play
                    // control is reset.
                    if (!activity.mediaPlayer.isPlaying()) {
                        activity.elapsedMillis = 0;
                        activity.resetPlayAnimation();
                    }
                }

                // Updated even while paused, so paused time is not counted when playback resumes.
                activity.lastTickMillis = currentTime;

                // The loop stops only when a tick finds mediaPlayer null.
                activity.progressHandler.postDelayed(this, 50);
            }
            break;
        default:
            if (activity.mediaPlayer != null) {
                long currentTime = System.currentTimeMillis();

                if (activity.isPlaying) {
                    long delta = currentTime - activity.lastTickMillis;
                    activity.elapsedMillis = min(activity.elapsedMillis + delta, activity.mediaPlayer.getDuration());
                    activity.positionText.setText(activity.formatTime(activity.elapsedMillis));
                    activity.seekBar.setProgress((int) activity.elapsedMillis);

                    if (!activity.mediaPlayer.isPlaying()) {
                        activity.elapsedMillis = 0;
                        activity.resetPlayButton();
                    }
                }

                activity.lastTickMillis = currentTime;

                activity.progressHandler.postDelayed(this, 50);
            }
        }
    }

}
