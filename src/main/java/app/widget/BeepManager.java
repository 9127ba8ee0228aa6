package app.widget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import scan.decode.BeepCompletionListener;

public final class BeepManager {
    public Object mediaPlayer;
    public Object activity;
    public boolean vibrate;
    public boolean playBeep;

    /**
     * Preferences default to beep on and vibrate off; both flags are re-read on every call.
     */
    public void prepareBeep() {
        Activity activity = (Activity) this.activity;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean shouldPlayBeep = sharedPreferences.getBoolean("preferences_play_beep", true);
        this.playBeep = shouldPlayBeep;
        // "audio" is the audio service and ringer mode 2 is normal, so silent or vibrate mode
        // suppresses the beep.
        if (shouldPlayBeep && ((AudioManager) activity.getSystemService("audio")).getRingerMode() != 2) {
            this.playBeep = false;
        }
        this.vibrate = sharedPreferences.getBoolean("preferences_vibrate", false);
        // The player is built only once; after an IOException it stays null, so the next call
        // tries again.
        if (this.playBeep && ((MediaPlayer) this.mediaPlayer) == null) {
            // Stream 3 is the music stream, so the volume keys and playback both use it.
            activity.setVolumeControlStream(3);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(3);
            mediaPlayer.setOnCompletionListener(new BeepCompletionListener());
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(2131492864);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                Log.w("a", ioe);
                mediaPlayer = null;
            }
            this.mediaPlayer = mediaPlayer;
        }
    }
}
