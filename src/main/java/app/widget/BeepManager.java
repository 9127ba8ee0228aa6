/*
 * Reads the beep and vibrate preferences for an activity and, when a beep should play, builds and
 * prepares a MediaPlayer for a raw sound resource. The caller must set activity before calling
 * prepareBeep, and other code reads the resulting public playBeep, vibrate and mediaPlayer fields.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import scan.decode.BeepCompletionListener;

public final class BeepManager {
    /**
     * Null until a beep is prepared, and null again if loading the sound fails.
     */
    public MediaPlayer mediaPlayer;
    public Activity activity;
    public boolean vibrate;
    public boolean playBeep;

    public void prepareBeep() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The beep defaults to on and vibration to off when either preference is unset.
        boolean shouldPlayBeep = sharedPreferences.getBoolean("preferences_play_beep", true);
        this.playBeep = shouldPlayBeep;
        // Silent or vibrate mode suppresses the beep.
        if (shouldPlayBeep && ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.playBeep = false;
        }
        this.vibrate = sharedPreferences.getBoolean("preferences_vibrate", false);
        // The null check lets repeat calls reuse an already prepared player.
        if (this.playBeep && this.mediaPlayer == null) {
            // The volume keys and playback both use the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new BeepCompletionListener());
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(2131492864);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                // Synchronous prepare blocks until the sound is loaded, so the stored player can
                // start at once.
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                Log.w("a", ioe);
                // A failed load leaves the field null, so a later call tries to build the player
                // again.
                mediaPlayer = null;
            }
            this.mediaPlayer = mediaPlayer;
        }
    }
}
