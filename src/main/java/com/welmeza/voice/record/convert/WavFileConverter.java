/*
 * Wraps a raw PCM recording in a 44-byte WAV header so that the file FileChunkReader sends can be
 * played. The format comes from the AudioRecorder that made the recording, so that recorder must
 * have been started and must still hold the same settings. The header is sized from the PCM file's
 * length, then the PCM bytes are copied after it into a new timestamped file in the record
 * directory, and that file is returned.
 */
package com.welmeza.voice.record.convert;

import android.media.AudioFormat;

import com.welmeza.voice.record.AudioRecorder;
import com.welmeza.voice.util.FileUtils;
import com.welmeza.voice.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WavFileConverter implements FileConverter {

    /**
     * Read only for its channel setting, encoding, sample rate and buffer size.
     */
    private final AudioRecorder recorder;

    public WavFileConverter(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public File convert(File sendFile) {
        return writeWavFile(sendFile);
    }

    private File writeWavFile(File sendFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        int channelConfig = recorder.getChannelConfig();
        int audioFormat = recorder.getAudioFormat();
        int sampleRate = recorder.getSampleRate();
        int bufferSize = recorder.getBufferSize();

        // Any channel value other than mono is written as stereo, and any encoding other than
        // 16-bit PCM is written as 8 bits.
        int channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        int bitDepth = (audioFormat != AudioFormat.ENCODING_PCM_16BIT) ? 8 : 16;
        // The header is sized from the PCM length at this point, so the source must not grow
        // during the copy.
        byte[] header = buildWavHeader(sendFile.length(), sampleRate, channels, bitDepth);

        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        // Named to the second, so a second conversion within the same second reuses the name and
        // overwrites the first file. The PCM source file is left in place.
        File wavFile = new File(StorageUtils.getRecordDir(), String.format("wav_%s.wav", format.format(new Date())));
        try {
            inputStream = new FileInputStream(sendFile);
            outputStream = new FileOutputStream(wavFile);

            outputStream.write(header, 0, header.length);

            // Copies in bufferSize pieces, so bufferSize must be positive, which means start has
            // run on the recorder.
            byte[] data = new byte[bufferSize];
            int read;
            while ((read = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file would carry a header claiming the whole length: none is sent.
            wavFile.delete();
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
        }
        // After a failure the returned path names no file, so the reader sees length 0 and yields
        // no chunks.
        return wavFile;
    }

    /**
     * Example with the defaults: 11025 Hz, mono and 16 bits give a byteRate of 22050 and a
     * blockAlign of 2. One second of audio, 22050 data bytes, gives a RIFF size of 22086.
     */
    private byte[] buildWavHeader(long fileLength, long sampleRate, int channels, int bitDepth) {
        long byteRate = sampleRate * channels * bitDepth / 8;
        // 36 is the 44-byte header minus the 8 bytes taken by the RIFF id and this size field.
        long fileSizeFull = 36 + fileLength; //file size - 8
        long dataSizeFull = fileLength;
        int blockAlign = channels * bitDepth / 8;
        int fmtChunkSize = 16;
        int pcmAudioFormat = 1;

        // the first 44 bytes
        ByteBuffer buffer = ByteBuffer.allocate(44);

        // Each multi-byte field is written by hand, low byte first, so the ByteBuffer's own
        // big-endian order never applies.
        buffer.put((byte) 'R');    // 0 RIFF
        buffer.put((byte) 'I');    // 1
        buffer.put((byte) 'F');    // 2
        buffer.put((byte) 'F');    // 3

        buffer.put((byte) (fileSizeFull & 0xFF));        // 4 uint32 file size - 8
        buffer.put((byte) ((fileSizeFull >> 8) & 0xFF)); // 5
        buffer.put((byte) ((fileSizeFull >> 16) & 0xFF));// 6
        buffer.put((byte)((fileSizeFull >> 24) & 0xFF)); // 7

        buffer.put((byte) 'W');    // 8 WAVE
        buffer.put((byte) 'A');    // 9
        buffer.put((byte) 'V');    // 10
        buffer.put((byte) 'E');    // 11
        buffer.put((byte) 'f');    // 12 'fmt'
        buffer.put((byte) 'm');    // 13
        buffer.put((byte) 't');    // 14
        buffer.put((byte) ' ');    // 15

        buffer.put((byte) (fmtChunkSize & 0xFF));        // 16 uint32 remain chunk size
        buffer.put((byte) ((fmtChunkSize >> 8) & 0xFF)); // 17
        buffer.put((byte) ((fmtChunkSize >> 16) & 0xFF));// 18
        buffer.put((byte) ((fmtChunkSize >> 24) & 0xFF));// 19

        buffer.put((byte) (pcmAudioFormat & 0xFF));        // 20 uint16 audio format
        buffer.put((byte) ((pcmAudioFormat >> 8) & 0xFF)); // 21


        // Bytes 22 and 23 hold the uint16 channel count.
        buffer.put((byte)(channels & 0xFF));           // 22
        buffer.put((byte)((channels >> 8) & 0xFF));

        buffer.put((byte) (sampleRate & 0xFF));        // 24 uint32 sample rate
        buffer.put((byte) ((sampleRate >> 8) & 0xFF)); // 25
        buffer.put((byte) ((sampleRate >> 16) & 0xFF));// 26
        buffer.put((byte) ((sampleRate >> 24) & 0xFF));// 27

        buffer.put((byte) (byteRate & 0xFF));         // 28 uint32 byte rate
        buffer.put((byte) ((byteRate >> 8) & 0xFF));  // 29
        buffer.put((byte) ((byteRate >> 16) & 0xFF)); // 30
        buffer.put((byte) ((byteRate >> 24) & 0xFF)); // 31

        // Only the low byte carries a value, which is enough because blockAlign is at most 4 and
        // bitDepth at most 16.
        buffer.put((byte)blockAlign);                 // 32 uint16 block align
        buffer.put((byte)0);
        buffer.put((byte)bitDepth);                   // 34 uint16 bits per sample
        buffer.put((byte)0);

        buffer.put((byte) 'd');    // 36 data
        buffer.put((byte) 'a');    // 37
        buffer.put((byte) 't');    // 38
        buffer.put((byte) 'a');    // 39

        // Counts only the PCM bytes, not the header.
        buffer.put((byte) (dataSizeFull  & 0xFF));        // 40 uint32 samples size
        buffer.put((byte) ((dataSizeFull  >> 8) & 0xFF)); // 41
        buffer.put((byte) ((dataSizeFull  >> 16) & 0xFF));// 42
        buffer.put((byte) ((dataSizeFull  >> 24) & 0xFF));// 43

        return buffer.array();//in little-endian
    }
}
