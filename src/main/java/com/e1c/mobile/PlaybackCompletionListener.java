package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * The end of the tools' audio (kind 0: the focus is given back, the core told the end position and
 * the played recording deleted) or of a sound alert (kind 1: the focus is given back).
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MultimediaToolsImpl tools;
    public final int kind;

    public PlaybackCompletionListener(MultimediaToolsImpl tools, int kind) {
        this.tools = tools;
        this.kind = kind;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (kind == 0) {
            tools.audioManager.abandonAudioFocus(tools.audioFocusListener);
            // Milliseconds become whole seconds, truncated: 2500 ms is reported as 2.
            MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeHandle, mp.getDuration() / 1000);
            // A recording is deleted only once, and only when one is set.
            if (tools.playbackFile != null) {
                tools.playbackFile.delete();
                tools.playbackFile = null;
            }
        } else {
            tools.audioManager.abandonAudioFocus(tools.soundAlertFocusListener);
        }
    }
}
