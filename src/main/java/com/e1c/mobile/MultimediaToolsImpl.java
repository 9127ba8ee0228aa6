/*
 * Connects native code to Android audio. One MediaPlayer plays files and URIs, a second plays
 * alert sounds, and vibration accompanies alerts. TextToSpeech reads text aloud one sentence chunk
 * at a time. Recording goes to a file through MediaRecorder or to a native stream through
 * AudioRecordWriter. Outcomes go back through the static native callbacks keyed by nativeHandle,
 * which freeResources sets to 0. As a lifecycle listener, it pauses and resumes recording with the
 * activity when pauseRecordingOnPause is set, and stops playback on stop unless told to keep
 * playing. The text methods use tts, so initTts must run first.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import compat.Api26Helper;
import servicecompat.Api30Helper;

public class MultimediaToolsImpl implements ActivityLifecycleListener
{
	public TextToSpeech tts;
	public Object tag;
	/**
	 * Chunks of the text being read; utteranceIndex is the next chunk to queue and
	 * lastUtteranceIndex the chunk whose completion ends the reading.
	 */
	public ArrayList sentences;
	public int utteranceIndex;
	public int lastUtteranceIndex;

	/**
	 * Passed to every native callback; freeResources sets it to 0.
	 */
	public long nativeHandle;

	public MediaRecorder mediaRecorder;
	public AudioRecordWriter audioRecordWriter;
	public File recordingFile;

	public final AudioManager audioManager;
	public final MediaPlayer audioPlayer;
	public final AudioFocusListener audioFocusListener;
	public File playbackFile;

	public final MediaPlayer soundAlertPlayer;
	public final AudioFocusListener soundAlertFocusListener;

	public AudioFocusListener ttsFocusListener;
	public final Vibrator vibrator;
	public boolean vibrationSupported;
	public boolean keepTextPlaying;
	public boolean keepAudioPlaying;
	/**
	 * Set from the async argument of startAudioRecording; it also decides whether stopping a
	 * MediaRecorder on failure or on pause posts a stop notification.
	 */
	public boolean pauseRecordingOnPause;
	/**
	 * When set, pausing keeps recording and shows an in-progress foreground notification instead
	 * of pausing.
	 */
	public boolean foregroundRecording;
	public boolean recordingPaused;
	/**
	 * Four-argument speak overload found by reflection on version 21 and later; when null, the
	 * HashMap overload is used instead.
	 */
	public Method speakMethod;

	public static native OutputStream NativeOpenAudioRecordStream(long nativeHandle);

	public static native void NativeWriteAudioBuffer(long nativeHandle, byte[] buffer, int size);

	public static native void NativeUnlockDevices(int modeChanges);
	public static native boolean NativeTryLockDevices(int devicesMask, int modeChanges);
	public static native void NativeOnPlayTextComplete(long nativeHandle);
	public static native void NativePlayAudioComplete(long nativeHandle, int position);

	public static native void NativeTtsInitialized(long nativeHandle);
	public static native void NativeOnStopAudioRecording(long nativeHandle);

	/**
	 * Utterance ids are chunk indexes as strings, so each completed chunk either queues the next
	 * one or, at lastUtteranceIndex, ends the reading.
	 */
	public class TTSUtteranceProgressListener extends UtteranceProgressListener
	{
		public static final int DEFAULT_STATE = 0;

		@Override
		public void onStart(String utteranceId)
		{
		}

		@Override
		public void onDone(String utteranceId)
		{
			// stopTextPlayback lowers lastUtteranceIndex to the last chunk already queued. For
			// example, with five chunks and chunk 1 speaking, utteranceIndex is 2, so
			// lastUtteranceIndex becomes 1 and onDone("1") ends the chain.
			if (utteranceId.equals(String.valueOf(lastUtteranceIndex)))
			{
				sentences.clear();
				NativeOnPlayTextComplete(nativeHandle);
			}
			else
				speakNextSentence();
		}

		@Override
		public void onError(String utteranceId)
		{
			// Any error ends the whole text and is reported like a normal completion.
			sentences.clear();
			NativeOnPlayTextComplete(nativeHandle);
		}
	}

	/**
	 * Resets and prepares synchronously. Any Throwable gives false, leaving the player unprepared.
	 */
	public static boolean prepareUriPlayer(Uri uri, MediaPlayer player)
	{
		try
		{
			player.reset();
			player.setDataSource(App.sActivity, uri);
			player.prepare();

			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * The asset path is the directory, a slash, the name and ".mp3"; for example "sounds" and "x"
	 * give "sounds/x.mp3". Only IOException is caught here.
	 */
	public static boolean prepareAssetPlayer(String path, MediaPlayer player, String assetDirectory)
	{
		try
		{
			path = assetDirectory + "/" + path + ".mp3";

			AssetFileDescriptor afd = App.sActivity.getAssets().openFd(path);
			// The descriptor is closed right after setDataSource, before prepare, even when it
			// fails; an IOException from openFd returns false with nothing to close.
			try
			{
				player.reset();
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
			player.prepare();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * On version 26 and later, the channel is registered before building and its id is set on the
	 * builder. The app label is the title.
	 */
	public static Notification buildNotification(Context context, String text)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel =
				Api26Helper.createNotificationChannel();
			NotificationManager notificationManager =
				(NotificationManager)SystemServiceHelper.getNotificationManager(context);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Notification.Builder builder = new Notification.Builder(context)
			.setContentTitle(context.getApplicationInfo()
				.loadLabel(context.getPackageManager())
				.toString())
			.setContentText(text);
		PushNotificationService.configureNotificationBuilder(context, builder);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			Api26Helper.setChannelId(builder);
		return builder.build();
	}

	public static void showPausedNotification(Context context)
	{
		Notification notification = buildNotification(context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED"));
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same notification id is used by pause, resume and destroy, so each replaces or
		// cancels this one notification.
		notificationManager.notify(1879048192, notification);
	}

	/**
	 * Splits the language on "_" or "-". "en-US" gives Locale("en","US"), three parts add a
	 * variant, and any other split uses the whole string as the language. An empty string means
	 * the default locale. Returns null when the engine reports missing data or no support.
	 */
	public final Locale resolveLocale(String language)
	{
		Locale locale;
		if (language.isEmpty())
			locale = Locale.getDefault();
		else
		{
			String[] splitBy = language.split("[_-]");
			if (splitBy.length == 3)
				locale = new Locale(splitBy[0], splitBy[1], splitBy[2]);
			else if (splitBy.length == 2)
				locale = new Locale(splitBy[0], splitBy[1]);
			else
				locale = new Locale(language);
		}

		if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
			|| tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED)
			return null;

		return locale;
	}

	/**
	 * Returns true when recording was paused, or when foreground mode keeps it running. If
	 * foreground setup throws, foregroundRecording is cleared and the normal pause path runs. An
	 * AudioRecordWriter is paused through its flag. A MediaRecorder is paused by reflection on
	 * version 24 and later, and stopped below that.
	 */
	public final boolean pauseAudioRecording(Context context)
	{
		if (foregroundRecording)
		{
			try
			{
				if (foregroundService != null)
				{
					Notification notification = buildNotification(context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS"));
					// On version 30 and later the helper starts the service in the foreground, on
					// 28 and 29 startForeground is called directly, and below 28 the notification
					// is only posted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
						Api30Helper.startForeground(foregroundService, notification);
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						foregroundService.startForeground(1879048192, notification);
					else
					{
						NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(1879048192, notification);
					}
				}
				return true;
			}
			catch(Throwable e)
			{
				foregroundRecording = false;
			}
		}
		if (audioRecordWriter != null)
		{
			audioRecordWriter.paused = true;
			showPausedNotification(context);
			recordingPaused = true;
			return true;
		}
		else if (mediaRecorder != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				try
				{
					Method method = mediaRecorder.getClass().getDeclaredMethod("pause");
					method.invoke(mediaRecorder);
					showPausedNotification(context);
					recordingPaused = true;
					return true;
				}
				catch (Exception e) { /* Unable to pause recording. Won't handle it */}
				return false;
			}
			else
			{
				// Pause is not available below version 24, so the recording ends here and the
				// method returns false.
				stopAudioRecording(pauseRecordingOnPause); // stop
				showPausedNotification(context);
			}
		}
		return false;
	}

	public final void notifyStopAudioRecording()
	{
		NativeOnStopAudioRecording(nativeHandle);
	}

	public final void speakNextSentence()
	{
		// Only one chunk is queued at a time with QUEUE_ADD, and the next one is queued from
		// onDone. The index advances even when the reflective call throws.
		String utterance = (String)sentences.get(utteranceIndex);
		if (speakMethod != null)
		{
			Object[] params = new Object[]{
				utterance,
				TextToSpeech.QUEUE_ADD,
				null,
				String.valueOf(utteranceIndex)
			};
			try
			{
				speakMethod.invoke(tts, params);
			}
			catch (Throwable e)
			{
			}
		}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			tts.speak(utterance, TextToSpeech.QUEUE_ADD, params);
		}
		++utteranceIndex;
	}

	/**
	 * Bound in startAudioRecording for background recording and unbound in stopAudioRecording,
	 * which also clears foregroundService.
	 */
	public final ForegroundServiceConnection serviceConnection = new ForegroundServiceConnection(this, 2);
	public AudioForegroundService foregroundService;

	public MultimediaToolsImpl(long nativeHandle)
	{
		audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);

		// The two players use different streams and have separate focus and completion listeners,
		// tagged 0 and 1, so playback and alerts do not interrupt each other.
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // STREAM_MUSIC for audio playing, STREAM_NOTIFICATION for sound alerting
		audioPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
		audioFocusListener = new AudioFocusListener(this, audioPlayer);

		soundAlertPlayer = new MediaPlayer();
		soundAlertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		soundAlertPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 1));
		soundAlertFocusListener = new AudioFocusListener(this, soundAlertPlayer);

		vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrationSupported = false;
		try
		{
			Method hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
			// Any failure leaves vibrationSupported false, so alerts then skip vibration.
			vibrationSupported = (Boolean)hasVibratorMethod.invoke(vibrator);
		}
		catch (Throwable e1)
		{
		}
		this.nativeHandle = nativeHandle;
		recordingFile = null;
		playbackFile = null;
		App.sActivity.addLifecycleListener(this);
	}

	public void initTts()
	{
		tts = new TextToSpeech(App.sActivity, new TtsInitListener(this));
	}

	public boolean isTextPlaybackSupported(String language)
	{
		return resolveLocale(language) != null;
	}

	/**
	 * The utterance listener is detached before tts is stopped and shut down. nativeHandle is set
	 * to 0 before stopAudioRecording(false), and the lifecycle listener added in the constructor
	 * is removed last.
	 */
	public void freeResources()
	{
		if (tts != null)
		{
			if (Utils.getAndroidVersionCode() >= 15)
			{
				try
				{
					Method setListenerMethod = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
						Class.forName("android.speech.tts.UtteranceProgressListener"));
					Object[] setListenerParams = new Object[1];
					setListenerParams[0] = null;
					setListenerMethod.invoke(tts, setListenerParams);
				}
				catch (Throwable e1)
				{
				}
			}
			else
				tts.setOnUtteranceCompletedListener(null);
			audioManager.abandonAudioFocus(ttsFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}
		if (audioPlayer != null)
		{
			audioPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(audioFocusListener);
			audioPlayer.stop();
			audioPlayer.release();
			if (playbackFile != null)
			{
				playbackFile.delete();
				playbackFile = null;
			}
		}
		if (soundAlertPlayer != null)
		{
			soundAlertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(soundAlertFocusListener);
			soundAlertPlayer.stop();
			soundAlertPlayer.release();
		}
		nativeHandle = 0;

		stopAudioRecording(false);

		App.sActivity.removeLifecycleListener(this);
	}

	public boolean playAudio(String urlString, int position, boolean playBackground, boolean soundAlert)
	{
		stopAudioPlayback();
		// The current recordingFile becomes the playback file, so it is deleted when this playback
		// is stopped or resources are freed.
		playbackFile = recordingFile;
		keepAudioPlaying = playBackground;

		MediaPlayer player = audioPlayer;
		// Returns true whenever the source is prepared, even if focus is denied and nothing
		// starts. The position is in seconds, so 5 seeks to 5000 ms.
		if (soundAlert ? prepareAssetPlayer(urlString, player, "platform_sounds")
				: prepareUriPlayer(Uri.parse(urlString), player))
		{
			if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				player.seekTo(position * 1000);
				player.start();
			}
			return true;
		}
		else
			return false;
	}

	public boolean playText(String message, String language, double speed, double pitch, boolean playBackground)
	{
		// Requests transient focus; when focus is denied, nothing is spoken and true is returned.
		stopTextPlayback();

		AudioFocusListener listener = ttsFocusListener;
		if (audioManager.requestAudioFocus(
			listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
			AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			keepTextPlaying = playBackground;
			Locale locale = resolveLocale(language);
			sentences = new ArrayList<String>();
			utteranceIndex = 0;

			if (locale == null)
				return false;

			tts.setLanguage(locale);
			tts.setSpeechRate((float)speed);
			tts.setPitch((float)pitch);

			// Divide into sentences
			BreakIterator sentenceIterator = BreakIterator.getSentenceInstance(locale);
			// Newlines become spaces, so line breaks alone do not split sentences.
			String inputText = message.replace('\n', ' ');
			sentenceIterator.setText(inputText);
			int start = sentenceIterator.first();
			for (int end = sentenceIterator.next(); end != BreakIterator.DONE; start = end, end = sentenceIterator.next())
			{
				// Fix sentence length
				if (end - start > SPEECH_MAX_LENGTH_VALUE)
				{
					BreakIterator wordIterator = BreakIterator.getWordInstance(locale);
					String sentence = inputText.substring(start, end);
					wordIterator.setText(sentence);
					int chunkStart = wordIterator.first();
					int endOfLastWord = -1;
					// wordEnd advances only when the current word fits; after a cut, the same
					// boundary is tested again from the new chunkStart.
					for (int wordEnd = wordIterator.next(); wordEnd != BreakIterator.DONE; )
					{
						if (wordEnd - chunkStart > SPEECH_MAX_LENGTH_VALUE)
						{
							// Cut at the last word that fits, or hard-cut if no word fits
							if (endOfLastWord == -1)
								endOfLastWord = chunkStart + SPEECH_MAX_LENGTH_VALUE;
							sentences.add(sentence.substring(chunkStart, endOfLastWord));
							chunkStart = endOfLastWord;
							endOfLastWord = -1;
							continue;
						}
						endOfLastWord = wordEnd;
						wordEnd = wordIterator.next();
					}
					// Adds the tail chunk, which never exceeds the limit.
					if (endOfLastWord != -1)
					{
						sentences.add(sentence.substring(chunkStart, endOfLastWord));
					}
				}
				else
				{
					sentences.add(inputText.substring(start, end));
				}
			}
			lastUtteranceIndex = sentences.size() - 1;
			// A text with nothing to speak is complete at once.
			if (sentences.isEmpty())
			{
				audioManager.abandonAudioFocus(listener);
				NativeOnPlayTextComplete(nativeHandle);
				return true;
			}

			// A failed lookup of the four-argument speak returns false before anything is queued.
			if (Utils.getAndroidVersionCode() >= 21)
			{
				Class[] params = new Class[]{
					CharSequence.class,
					Integer.TYPE,
					Bundle.class,
					String.class
				};

				try
				{
					speakMethod = TextToSpeech.class.getMethod(
						"speak",
						params);
				}
				catch (Throwable e)
				{
					return false;
				}
			}

			speakNextSentence();
		}

		return true;
	}

	/**
	 * Maximum number of characters in one queued chunk.
	 */
	private static final int SPEECH_MAX_LENGTH_VALUE = 300;

	/**
	 * Returns 0 on success, 6 when a call or communication is active or the recorder throws
	 * IllegalStateException, and 5 on other failures. Type 0 records AAC in MPEG-4 to fileName.
	 * Type 1 streams 16-bit PCM to a native stream. Any other type records nothing and returns 0.
	 */
	public int startAudioRecording(String fileName, int recorderType, boolean stereo, int sampleRate, int bitRate, boolean async,
		boolean inBackground)
	{
		int audioMode = this.audioManager.getMode();
		if (audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION)
		{
			return 6;
		}

		// The flags are set before any recorder starts, even when a recorder already exists and
		// nothing new is started.
		pauseRecordingOnPause = async;
		foregroundRecording = inBackground;
		recordingPaused = false;
		int result = 0;
		if (recorderType == 0)
		{
			if (mediaRecorder == null) // otherwise already started
			{
				try
				{
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mediaRecorder.setAudioSamplingRate(sampleRate);
					mediaRecorder.setAudioEncodingBitRate(bitRate);
					mediaRecorder.setAudioChannels(stereo ? 2 : 1);
					mediaRecorder.setOutputFile(fileName);
					mediaRecorder.prepare();
					mediaRecorder.start();
				}
				catch (IllegalStateException e)
				{
					result = 6;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result = 5;
				}
			}
		}
		else if (recorderType == 1)
		{
			if (audioRecordWriter == null) // otherwise already started
			{
				int minInBufferSize = AudioRecord.getMinBufferSize(
					sampleRate,
					stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
				// AudioRecord.getMinBufferSize signals failure with these negative codes instead
				// of throwing.
				if (minInBufferSize == AudioRecord.ERROR || minInBufferSize == AudioRecord.ERROR_BAD_VALUE)
				{
					result = 5;
				}
				else
				{
					OutputStream outputStream = NativeOpenAudioRecordStream(nativeHandle);
					try
					{
						audioRecordWriter = new AudioRecordWriter(
							this,
							outputStream,
							sampleRate,
							stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
							minInBufferSize);
					}
					catch (IllegalStateException e)
					{
						result = 6;
					}
					catch (Exception e)
					{
						result = 5;
					}
				}
			}
		}
		if (result == 0)
		{
			if (inBackground)
			{
				Context context = App.sActivity.getApplicationContext();

				Intent intent = new Intent(context, AudioForegroundService.class);
				intent.setPackage(context.getPackageName());

				context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		else
			stopAudioRecording(async);
		return result;
	}

	public void stopAudioRecording(boolean notifyStop)
	{
		// The service is unbound only in background mode, and only once it is known.
		if (foregroundRecording && foregroundService != null)
		{
			Context context = App.sActivity.getApplicationContext();
			context.unbindService(serviceConnection);
			foregroundService = null;
		}
		if (audioRecordWriter != null)
		{
			audioRecordWriter.running = false;
			audioRecordWriter = null;
		}
		if (mediaRecorder != null)
		{
			try
			{
				// MediaRecorder.stop throws RuntimeException when it has no valid recording, so
				// the exception is ignored and release still runs.
				mediaRecorder.stop();
			}
			catch (RuntimeException stopException)
			{
			}

			mediaRecorder.release();
			mediaRecorder = null;
			// The stop notification is posted on the UI thread, and only for a MediaRecorder.
			if (notifyStop)
				App.sActivity.runOnUiThread(new UiActionTask(1, this));
		}
	}

	public int getAudioDuration(String path)
	{
		return getAudioDuration(path, false);
	}

	/**
	 * Uses a temporary player that is always released. Milliseconds are truncated to seconds, so
	 * 61500 gives 61; -1 means the source could not be prepared.
	 */
	public int getAudioDuration(String path, boolean soundAlert)
	{
		int duration = -1;
		MediaPlayer player = new MediaPlayer();
		if (soundAlert ? prepareAssetPlayer(path, player, "platform_sounds")
				: prepareUriPlayer(Uri.parse(path), player))
		{
			duration = player.getDuration() / 1000;
		}
		player.release();
		return duration;
	}

	public int getAudioDuration()
	{
		// requestTempFilePath must have set recordingFile.
		return getAudioDuration(recordingFile.getAbsolutePath());
	}

	public boolean playAudio(String path, int position, boolean playBackground)
	{
		return playAudio(path, position, playBackground, false);
	}

	public boolean playAudio(int position, boolean playBackground)
	{
		// recordingFile must be set, or this throws NullPointerException.
		return playAudio(recordingFile.getAbsolutePath(), position, playBackground);
	}

	public void stopAudioPlayback()
	{
		// Acts only while playing. It reports the stop position in seconds to native code and
		// deletes the playback file.
		if (audioPlayer != null && audioPlayer.isPlaying())
		{
			audioPlayer.stop();
			audioManager.abandonAudioFocus(audioFocusListener);
			NativePlayAudioComplete(nativeHandle, audioPlayer.getCurrentPosition() / 1000);
			if (playbackFile != null)
			{
				playbackFile.delete();
				playbackFile = null;
			}
		}
	}

	public void stopTextPlayback()
	{
		if (tts != null && tts.isSpeaking())
		{
			// Ensures the completion callback for the chunk now speaking ends the reading instead
			// of queuing more.
			lastUtteranceIndex = utteranceIndex - 1;
			tts.stop();
			audioManager.abandonAudioFocus(ttsFocusListener);
		}
	}

	// Begin Alerts functions
	public boolean playSoundAlert(String soundType, long[] vibrationPattern, boolean soundAlert)
	{
		if (soundAlertPlayer.isPlaying())
			soundAlertPlayer.stop();
		if (soundType.equals("emptySoundAlert"))
		{
			// Empty sound
		}
		else if (soundType.equals("defaultSoundAlert"))
		{
			Uri path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (path != null && prepareUriPlayer(path, soundAlertPlayer))
			{
				if (audioManager.requestAudioFocus(soundAlertFocusListener,
					AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) ==
					AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					soundAlertPlayer.start();
				}
			}
		}
		else // custom sound alert
		{
			boolean prepared = false;
			if (soundAlert)
				prepared = prepareAssetPlayer(soundType, soundAlertPlayer, "platform_sounds"); 
			else 
				prepared = prepareAssetPlayer(soundType, soundAlertPlayer, "sounds");
			if (!prepared)
				return false;
			if (audioManager.requestAudioFocus(soundAlertFocusListener, AudioManager.STREAM_NOTIFICATION,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				soundAlertPlayer.start();
		}
		if (!vibrationSupported)
			return true;

		// On version 21 and later the pattern is played by reflection with notification-usage
		// AudioAttributes, and failures are ignored. A repeat index of -1 plays the pattern once.
		if (Utils.getAndroidVersionCode() >= 21)
		{
			try
			{
				Class attributesClass = Class.forName("android.media.AudioAttributes");
				Class builderClass = Class.forName("android.media.AudioAttributes$Builder");
				Object builder = builderClass.newInstance();
				Method setUsage = builderClass.getMethod("setUsage", Integer.TYPE);
				Field usageField = attributesClass.getField("USAGE_NOTIFICATION");
				int usageValue = usageField.getInt(null);
				setUsage.invoke(builder, usageValue);
				Method build = builderClass.getMethod("build");
				Object audioAttributes = build.invoke(builder);

				Method vibrateMethod = Vibrator.class.getMethod("vibrate", Class.forName("[J"), Integer.TYPE, attributesClass);
				vibrateMethod.invoke(vibrator, vibrationPattern, -1, audioAttributes);
			}
			catch (Throwable e)
			{
			}
		}
		else
		{
			vibrator.vibrate(vibrationPattern, -1);
		}

		return true;
	}

	public void playVibro()
	{
		if (vibrationSupported)
		{
			// On version 26 and later the effect comes from Api26Helper; before that, a fixed 400
			// ms vibration is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vibrator.vibrate(Api26Helper.createVibrationEffect());
			else
				vibrator.vibrate(400);
		}
	}

	// End Alerts functions

	public String requestTempFilePath()
	{
		String recordingFilePath = null;
		try
		{
			// The file is created in the cache directory and replaces the previous one, which is
			// deleted; on failure null is returned.
			cleanupRecordingFile();
			// A null suffix makes createTempFile use ".tmp".
			recordingFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
		}
		catch (IOException e)
		{
			return recordingFilePath;
		}
		recordingFilePath = recordingFile.getAbsolutePath();
		return recordingFilePath;
	}

	private void cleanupRecordingFile()
	{
		if (recordingFile != null)
		{
			recordingFile.delete();
			recordingFile = null;
		}
	}

	/**
	 * In foreground mode only the foreground notification is removed, because pausing did not stop
	 * recording. Otherwise the paused notification is cancelled and recording resumes;
	 * recordingPaused is cleared even if the reflective resume fails.
	 */
	public final void resumeAudioRecording(Context context)
	{
		if (foregroundRecording)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if (foregroundService != null)
					foregroundService.stopForeground(true);
			}
			else
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1879048192);
			}
		}
		else
		{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1879048192);
			if (recordingPaused)
			{
				if (audioRecordWriter != null)
				{
					audioRecordWriter.paused = false;
				}
				if (mediaRecorder != null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						try
						{
							Method method = mediaRecorder.getClass().getDeclaredMethod("resume");
							method.invoke(mediaRecorder);
						}
						catch (Exception e) { /* Unable to resume recording. Won't handle it */}
					}
				}
				recordingPaused = false;
			}
		}
	}

	@Override
	public final void onStart()
	{
	}

	@Override
	public final void onRotate()
	{
	}

	@Override
	public final void onPause()
	{
		if (pauseRecordingOnPause)
			pauseAudioRecording(App.sActivity);
	}

	@Override
	public final void onResume()
	{
		if (pauseRecordingOnPause)
			resumeAudioRecording(App.sActivity);
	}

	@Override
	public final void onStop()
	{
		if (!keepTextPlaying)
			stopTextPlayback();
		if (!keepAudioPlaying)
			stopAudioPlayback();
	}

	@Override
	public final void onDestroy()
	{
		if (foregroundRecording)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if (foregroundService != null)
					foregroundService.stopForeground(true);
			}
			else
			{
				NotificationManager notificationManager = (NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1879048192);
			}
			stopAudioRecording(false);
		}
	}
}
