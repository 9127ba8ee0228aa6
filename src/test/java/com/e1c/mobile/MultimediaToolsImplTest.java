/*
 * Robolectric tests drive MultimediaToolsImpl, built with handle 7, through speech, file playback,
 * sound alerts, vibration and audio recording. They check what it reports to the native side by
 * reading the calls Journal records. Each test starts the app, marks a vibrator present and clears
 * Journal and the recording shadow, so expected call lists start empty. Teardown clears the audio
 * record source, App.sActivity and Starter.ready between tests. Media durations are registered
 * with ShadowMediaPlayer per data source before playback, and callbacks such as TTS init,
 * utterance completion, player completion and focus changes are fired by hand.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import nativecore.Journal;
import nativecore.ShadowMultimediaToolsImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MultimediaToolsImplTest {
    App app;
    MultimediaToolsImpl tools;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        // Marks the vibrator as present so the pattern and duration checks in
        // soundAlertsPlayAndVibrate have a device to read from.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        // 7 is the handle that every expected Journal entry carries, as in
        // NativeTtsInitialized(7).
        tools = new MultimediaToolsImpl(7);
        // Cleared after AppTest.start so only calls made by the test itself are counted; the
        // Journal.calls().get(1) checks rely on the first entry coming from the test.
        Journal.clear();
        ShadowMultimediaToolsImpl.reset();
    }

    @After
    public void endTheProcess() {
        ShadowAudioRecord.clearSource();
        App.sActivity = null;
        Starter.ready = false;
    }

    AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers fake media info of the given duration for a path in the cache directory and
     * returns that path; a shadow player can only prepare a data source that has info registered,
     * and no file is written to disk.
     */
    String addAudio(String name, int durationMs) {
        String path = new File(app.getCacheDir(), name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    @Test
    public void aTextIsSpokenSentenceBySentence() {
        tools.initTts();
        ShadowTextToSpeech speech = shadowOf(tools.tts);
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("MultimediaToolsImpl.NativeTtsInitialized(7)"), Journal.calls());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        assertTrue(tools.isTextPlaybackSupported("en-US"));
        // Only the first sentence is spoken at once. The text splits after each sentence end,
        // keeping the trailing space, and the newline after "there." comes out as a space, giving
        // three utterances with ids 0, 1 and 2. "en_US" here and "en-US" above both resolve to the
        // registered Locale.US.
        assertTrue(tools.playText("One here. Two there.\nThree.", "en_US", 1, 1, false));
        assertEquals(Arrays.asList("One here. "), speech.getSpokenTextList());
        speech.getUtteranceProgressListener().onDone("0");
        speech.getUtteranceProgressListener().onDone("1");
        assertEquals(Arrays.asList("One here. ", "Two there. ", "Three."), speech.getSpokenTextList());
        // Completion is reported only after the last utterance, so after ids 0 and 1 the Journal
        // still holds just the init call.
        assertEquals(1, Journal.calls().size());
        speech.getUtteranceProgressListener().onDone("2");
        assertEquals("MultimediaToolsImpl.NativeOnPlayTextComplete(7)", Journal.calls().get(1));
        // The speech focus listener stops the text when another app takes the focus for good.
        assertNotNull(tools.ttsFocusListener);
    }

    @Test
    public void anEmptyTextIsCompleteAtOnceAndAnUnknownLanguageRefused() {
        tools.initTts();
        shadowOf(tools.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // An empty text reports completion at once without any utterance; index 1 is checked
        // because index 0 holds the init call.
        assertTrue(tools.playText("", "en-US", 1, 1, false));
        assertEquals("MultimediaToolsImpl.NativeOnPlayTextComplete(7)", Journal.calls().get(1));
        // A language with no registered availability makes playText return false.
        assertFalse(tools.playText("Bonjour.", "xx-YY", 1, 1, false));
    }

    @Test
    public void aFileIsPlayedWithFocusAndItsEndReported() {
        String path = addAudio("song.mp3", 4700);
        // The second argument is a start position in seconds: 2 shows up as 2000 ms once the main
        // looper has run. File playback asks for full, lasting focus.
        assertTrue(tools.playAudio(path, 2, false));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio()).getLastAudioFocusRequest().durationHint);
        assertTrue(tools.audioPlayer.isPlaying());
        shadowMainLooper().idle();
        assertEquals(2000, tools.audioPlayer.getCurrentPosition());
        shadowOf(tools.audioPlayer).invokeCompletionListener();
        // The 4 matches the 4700 ms duration in whole seconds, rounded down.
        assertEquals(Arrays.asList("MultimediaToolsImpl.NativePlayAudioComplete(7, 4)"), Journal.calls());
        // Completion abandons focus with the same listener that requested it.
        assertEquals(tools.audioFocusListener, shadowOf(audio()).getLastAbandonedAudioFocusListener());
        // A passing loss pauses, the gain resumes, a lasting loss stops and reports.
        tools.playAudio(path, 0, false);
        tools.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(tools.audioPlayer.isPlaying());
        tools.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(tools.audioPlayer.isPlaying());
        tools.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Index 1 because the earlier completion report sits at index 0.
        assertEquals("MultimediaToolsImpl.NativePlayAudioComplete(7, 0)", Journal.calls().get(1));
    }

    @Test
    public void theDurationKeepsTheRecording() {
        // requestTempFilePath leaves a file on disk at the returned path, as the exists check
        // below shows.
        String recording = tools.requestTempFilePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(recording)),
                new ShadowMediaPlayer.MediaInfo(3200, 0));
        // Durations come back in whole seconds rounded down: 4700 ms gives 4, and the no-argument
        // form measures the temp recording, 3200 ms giving 3. Measuring leaves the recording file
        // in place.
        assertEquals(4, tools.getAudioDuration(addAudio("other.mp3", 4700)));
        assertEquals(3, tools.getAudioDuration());
        assertTrue(new File(recording).exists());
        // A path with no registered media yields -1.
        assertEquals(-1, tools.getAudioDuration("missing.mp3", true));
        // A new temporary file replaces the previous one.
        tools.requestTempFilePath();
        assertFalse(new File(recording).exists());
    }

    @Test
    public void soundAlertsPlayAndVibrate() {
        // The name defaultSoundAlert plays the system notification sound, so its duration is
        // registered under that URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        long[] pattern = {0, 100, 50, 100};
        assertTrue(tools.playSoundAlert("defaultSoundAlert", pattern, false));
        assertTrue(tools.soundAlertPlayer.isPlaying());
        // Alerts ask for transient, duckable focus, unlike file playback which asks for full gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio()).getLastAudioFocusRequest().durationHint);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        // A repeat of -1 means the pattern plays once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // A name with no matching asset makes the alert return false.
        assertFalse("no such asset", tools.playSoundAlert("bell", pattern, true));
        tools.playVibro();
        // playVibro vibrates once for 400 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aFileRecordingPausesResumesAndStops() {
        String path = new File(app.getCacheDir(), "rec.m4a").getPath();
        // A status of 0 means the recording started; 6 is returned below while the device is in a
        // call.
        assertEquals(0, tools.startAudioRecording(path, 0, true, 44100, 64000, true, false));
        assertNotNull(tools.mediaRecorder);
        // Pausing the app pauses the recording and posts a paused notice under id 0x70000000;
        // resuming clears the flag and removes the notice.
        app.onPause();
        assertTrue(tools.recordingPaused);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(0x70000000);
        assertEquals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED", notice.extras.getString(Notification.EXTRA_TEXT));
        app.onResume();
        assertFalse(tools.recordingPaused);
        assertNull(shadowOf(notifications).getNotification(0x70000000));
        tools.stopAudioRecording(true);
        // The stop report is posted to the main looper, so it shows in Journal only after idling.
        shadowMainLooper().idle();
        assertTrue(Journal.calls().contains("MultimediaToolsImpl.NativeOnStopAudioRecording(7)"));
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals("busy during a call", 6, tools.startAudioRecording(path, 0, true, 44100, 64000, false, false));
    }

    @Test
    public void pcmIsWrittenToTheCoresStreamExceptWhilePaused() throws Exception {
        // Every read fills the buffer with 5, so the first recorded byte checked below proves the
        // data came from this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 5);
                return sizeInBytes;
            }
        });
        // With a null path the samples go through AudioRecordWriter into the core's stream for
        // handle 7 instead of a file.
        assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false, false));
        AudioRecordWriter writer = tools.audioRecordWriter;
        AppTest.runUntil(() -> ShadowMultimediaToolsImpl.recorded(7).length > 0);
        assertTrue(tools.pauseAudioRecording(app));
        // The first sleep lets a write already in flight land; then the length must hold still for
        // 100 ms while paused.
        Thread.sleep(50);
        int paused = ShadowMultimediaToolsImpl.recorded(7).length;
        Thread.sleep(100);
        assertEquals(paused, ShadowMultimediaToolsImpl.recorded(7).length);
        tools.resumeAudioRecording(app);
        AppTest.runUntil(() -> ShadowMultimediaToolsImpl.recorded(7).length > paused);
        tools.stopAudioRecording(false);
        // Stopping must end the writer thread; join bounds the wait to 5 seconds.
        writer.join(5000);
        assertFalse(writer.isAlive());
        assertEquals(5, ShadowMultimediaToolsImpl.recorded(7)[0]);
    }

    @Test
    public void aBackgroundRecordingGoesToTheForegroundService() {
        // Binding to AudioForegroundService hands back the service's own binder, so the tools can
        // hold the service once the main looper runs.
        AudioForegroundService service = Robolectric.setupService(AudioForegroundService.class);
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioForegroundService.class), service.onBind(null));
        // The last argument asks for recording that carries on in the background through the
        // service.
        assertEquals(0, tools.startAudioRecording(new File(app.getCacheDir(), "bg.m4a").getPath(), 0, false, 44100, 64000, false, true));
        shadowMainLooper().idle();
        assertEquals(service, tools.foregroundService);
        // With the service bound, pausing keeps recording and puts the service in the foreground
        // with an in-progress notice; resuming stops the foreground state.
        assertTrue(tools.pauseAudioRecording(app));
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS", notice.extras.getString(Notification.EXTRA_TEXT));
        assertFalse("the recording goes on", tools.recordingPaused);
        tools.resumeAudioRecording(app);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Destroying the app releases the recorder and drops the service.
        app.onDestroy();
        assertNull(tools.mediaRecorder);
        assertNull(tools.foregroundService);
    }

    @Test
    public void stoppingTheAppStopsPlaybackUnlessItPlaysInTheBackground() {
        String path = addAudio("song.mp3", 4700);
        // The third argument lets playback go on after onStop; without it onStop stops the player.
        tools.playAudio(path, 0, true);
        app.onStop();
        assertTrue(tools.audioPlayer.isPlaying());
        tools.playAudio(path, 0, false);
        app.onStop();
        assertFalse(tools.audioPlayer.isPlaying());
        // freeResources removes the tools from the app's lifecycle listeners.
        tools.freeResources();
        assertFalse(app.lifecycleListeners.contains(tools));
    }
}
