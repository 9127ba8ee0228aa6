package com.e1c.mobile;

import android.speech.tts.TextToSpeech;

/**
 * Once the speech engine is ready, follows its utterances and the speech focus and tells the core.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MultimediaToolsImpl tools;

    public TtsInitListener(MultimediaToolsImpl tools) {
        this.tools = tools;
    }

    @Override
    public void onInit(int status) {
        // If the engine fails to start, nothing is set up and the core is not told.
        if (status != TextToSpeech.SUCCESS)
            return;
        tools.ttsFocusListener = new AudioFocusListener(tools, null);
        tools.tts.setOnUtteranceProgressListener(tools.new TTSUtteranceProgressListener());
        // The core is told last, after the listeners are in place, so the utterances it starts are
        // followed.
        MultimediaToolsImpl.NativeTtsInitialized(tools.nativeHandle);
    }
}
