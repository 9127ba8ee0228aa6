package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records 16-bit PCM from the microphone on its own thread and hands it to the core: into the
 * stream the core opened, or buffer by buffer when there is none. While paused the microphone's
 * data is dropped; clearing running ends the recording.
 */
public final class AudioRecordWriter extends Thread {
    public final MultimediaToolsImpl tools;
    public final OutputStream stream;
    public final AudioRecord record;
    public final int bufferSize;
    public volatile boolean paused;
    public volatile boolean running;

    /**
     * @throws IllegalStateException when the microphone cannot be opened
     */
    public AudioRecordWriter(MultimediaToolsImpl tools, OutputStream stream, int sampleRate, int channelConfig, int minBufferSize) {
        super("AudioRecordWriter");
        this.tools = tools;
        this.stream = stream;
        this.bufferSize = minBufferSize;
        // The record buffer is twice the minimum while each read takes the minimum, so a read can
        // fall one buffer behind without losing data.
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
        // A microphone that fails to open is released before the throw, so no thread is started.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord is not initialized");
        }
        record.startRecording();
        running = true;
        // Starts itself: once constructed, the writer is already recording.
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[bufferSize];
        try {
            while (running) {
                int read = record.read(buffer, 0, buffer.length);
                // Reads go on while paused so the data is drained and dropped; zero and negative
                // results, which are error codes, are skipped.
                if (read <= 0 || paused)
                    continue;
                // Without a stream, each buffer goes to the core by handle; the same array is
                // reused on the next read.
                if (stream != null)
                    stream.write(buffer, 0, read);
                else
                    MultimediaToolsImpl.NativeWriteAudioBuffer(tools.nativeHandle, buffer, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // However the loop ends, the recorder is stopped and released and the stream closed;
            // this writer owns the stream.
            record.stop();
            record.release();
            Utils.closeQuietly(stream);
        }
    }
}
