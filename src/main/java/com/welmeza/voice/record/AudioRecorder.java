/*
 * Records microphone PCM into a file on a background thread and reports the outcome through
 * RecordListener. start creates an AudioRecord with the device's minimum buffer size, launches a
 * RecordingTask that copies each read into a new file under the record directory, and starts a
 * timer that fires every 15000 ms. stop or cancel clears recording and the audioRecord field,
 * which ends the copy loop; the task then releases its record and calls back. The recording,
 * cancelled, audioRecord and bufferSize fields are shared between the calling thread and the task
 * thread.
 */
package com.welmeza.voice.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import com.welmeza.voice.util.FileUtils;
import com.welmeza.voice.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class AudioRecorder {

    private AudioRecord audioRecord;
    private RecordListener listener;
    private CompositeSubscription subscription;

    /**
     * Volatile because start, stop and cancel write these on the calling thread while the task
     * thread polls them.
     */
    private volatile boolean recording;
    private volatile boolean cancelled;

    /**
     * Set by start from getMinBufferSize and used to size the byte arrays of both the task and
     * WavFileConverter, so it stays 0 until start has run.
     */
    private int bufferSize;
    private int sampleRate;
    private int audioFormat;
    private int audioSource;
    /**
     * Always mono, since nothing sets it; WavFileConverter writes one channel for this value.
     */
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private long startTime;// 录音开始时间
    private long stopTime;// 录音结束时间

    private AudioRecorder(AudioRecorderBuilder builder) {
        applyBuilder(builder);
    }

    private void applyBuilder(AudioRecorderBuilder builder) {
        sampleRate = builder.sampleRate;
        audioFormat = builder.audioFormat;
        audioSource = builder.audioSource;
        listener = builder.listener;
    }

    public void start() {
        // Gives the device minimum for this rate, channel and encoding. ERROR_BAD_VALUE means the
        // combination is unsupported, and start then returns without any callback.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
        } else {
            return;
        }

        // A record that failed to initialise is released and start returns quietly, with no
        // thread, no timer and no onRecordStart.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.release();
            return;
        }

        audioRecord.startRecording();
        recording = true;
        cancelled = false;

        // The task is built here, so its field initialiser captures this run's audioRecord before
        // the new thread starts.
        new Thread(new RecordingTask()).start();

        startTime = System.currentTimeMillis();

        // notify the listener once the maximum recording time has passed
        Subscription maxTimeSubscription = Observable.interval(15000L, TimeUnit.MILLISECONDS)
                .subscribe(time -> {
                    if (listener != null) {
                        listener.onRecordTimeout();
                    }
                });

        subscription = new CompositeSubscription();
        subscription.add(maxTimeSubscription);
        if (listener != null) {
            listener.onRecordStart();
        }

    }

    /**
     * stopTime is taken first because the task compares it with its own start for the 500 ms
     * minimum. A later second call moves it again.
     */
    public void stop() {
        stopTime = System.currentTimeMillis();

        if (subscription != null) {
            subscription.unsubscribe();
        }

        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            // Clearing this ends the writer loop, whose thread then releases the record, so it is
            // never released inside a read. Nulled, so start is needed to record again.
            recording = false;
            audioRecord = null;
        }
    }

    /**
     * cancelled is set before stop, so when the loop ends the task reports onRecordCancelled and
     * never onRecordFinished.
     */
    public void cancel() {
        cancelled = true;
        stop();
    }

    /**
     * The listener is read again at each callback, so one set during a recording receives the
     * later callbacks.
     */
    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private class RecordingTask implements Runnable {
        /** This run's own record and start; after a restart the fields hold the next run's. */
        private final AudioRecord record = audioRecord;
        private final long start = System.currentTimeMillis();

        @Override
        public void run() {

            // Each run gets a random name, so runs never share a file. The PCM file stays in the
            // record directory whether or not it is reported.
            String filename = "pcm_" + UUID.randomUUID().toString();
            File file = new File(StorageUtils.getRecordDir(), filename);

            boolean written = writeToFile(file, record);
            // Released only after the loop has stopped reading, whether or not the write
            // succeeded.
            record.release();

            // Runs on the recording thread, so these callbacks arrive off the main thread. An
            // uncancelled recording shorter than 500 ms, or one that could not be written,
            // reports nothing.
            if (listener != null) {
                if (cancelled) {
                    listener.onRecordCancelled();
                } else if (written && stopTime - start >= 500L) {
                    listener.onRecordFinished(file);
                }
            }
        }
    }

    /**
     * Returns true when the loop ends because recording was cleared or the record was replaced,
     * and false on any exception, including one from opening the file.
     */
    private boolean writeToFile(File file, AudioRecord record) {
        if (file == null) {
            return false;
        }

        FileOutputStream outputStream = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            outputStream = new FileOutputStream(file);

            byte[] data = new byte[bufferSize];
            // The loop also ends when start has put a newer record in audioRecord, so an old task
            // never reads beside the new one.
            while (recording && record == audioRecord) {
                int read = record.read(data, 0, data.length);
                // Only the bytes read; an error code writes nothing.
                if (read > 0) {
                    outputStream.write(data, 0, read);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.closeQuietly(outputStream);
        }
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    /**
     * Measured from startTime, which is set just after the thread starts, so it can differ
     * slightly from the task's own 500 ms check.
     */
    public long getRecordDuration() {
        return stopTime - startTime;
    }

    //*****
    //*****  BUILDER
    //*****

    public static final class AudioRecorderBuilder {
        /**
         * Defaults are 11025 Hz, 16-bit PCM and the microphone source.
         */
        private int sampleRate = 11025;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int audioSource = MediaRecorder.AudioSource.MIC;
        private RecordListener listener;

        public AudioRecorderBuilder withSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioRecorderBuilder withAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public AudioRecorderBuilder withAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public AudioRecorder build() {
            return new AudioRecorder(this);
        }
    }
}
