package com.e1c.mobile;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Follows the audio focus for one of the tools' players, or for speech when the player is null:
 * a lasting loss stops, a passing loss pauses and the gain that follows resumes.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final MultimediaToolsImpl tools;
    public final MediaPlayer player;
    public boolean pausedByLoss;

    public AudioFocusListener(MultimediaToolsImpl tools, MediaPlayer player) {
        this.tools = tools;
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Speech cannot pause, so any loss stops it.
                if (player == null)
                    tools.stopTextPlayback();
                else if (player == tools.audioPlayer)
                    tools.stopAudioPlayback();
                else if (player.isPlaying())
                    player.stop();
                // After a lasting loss, a later gain restarts nothing.
                pausedByLoss = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A loss that allows ducking is handled like a passing loss: the player pauses rather
            // than lowering its volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null)
                    tools.stopTextPlayback();
                else if (player.isPlaying()) {
                    // The flag marks a pause made here, so the next gain resumes this playback and
                    // no other.
                    player.pause();
                    pausedByLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player the user paused, or one stopped by a lasting loss, stays as it is.
                if (player != null && pausedByLoss)
                    player.start();
                pausedByLoss = false;
                break;
        }
    }
}
