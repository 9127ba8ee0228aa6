package scan.decode;

import android.media.MediaPlayer;

/**
 * Winds the beep back to its start, ready for the next code.
 */
public final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer player) {
        // The player is only rewound, not released, so the same player serves every beep.
        player.seekTo(0);
    }
}
