/*
 * Splits a converted recording into numbered packets, each with at most 1024 payload bytes behind
 * an 8-byte header. The constructor runs the converter, counts the chunks and opens the result for
 * reading. Callers then alternate hasNext and readChunk until hasNext returns false, and finally
 * call close.
 */
package com.welmeza.voice.record;

import com.welmeza.voice.record.convert.FileConverter;
import com.welmeza.voice.record.convert.WavFileConverter;
import com.welmeza.voice.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileChunkReader {

    /**
     * Starts at -1 so that the first hasNext moves to chunk 0.
     */
    private long chunkIndex = -1;
    private long totalChunks;

    private RandomAccessFile file;


    public FileChunkReader(File sendFile, FileConverter converter) {
        if (sendFile == null) {
            throw new IllegalArgumentException("send file can not be null");
        }

        File physicalFile = converter.convert(sendFile);
        open(physicalFile);
    }

    public FileChunkReader(File sendFile, AudioRecorder recorder) {
        this(sendFile, new WavFileConverter(recorder));
    }

    private void open(File file) {
        long fileLength = file.length();
        long chunkLength = 1024L;
        long chunks = fileLength / chunkLength;
        // Rounds up: a 2500-byte file holds 2 full chunks plus 452 bytes, so totalChunks is 3.
        totalChunks = fileLength % chunkLength > 0 ? chunks + 1 : chunks;

        try {
            this.file = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (file != null) {
            FileUtils.closeQuietly(file);
            file = null;
        }
    }

    /**
     * Advances the index, so it must be called once before each readChunk. An empty file yields no
     * chunks.
     */
    public boolean hasNext() {
        chunkIndex++;
        return chunkIndex < totalChunks;
    }

    public byte[] readChunk() {
        // Seeks on every call, so each chunk depends only on chunkIndex.
        long position = chunkIndex * 1024L;
        try {
            file.seek(position);
            byte[] chunk = new byte[1024];
            int fetched = file.read(chunk);
            // Only the last chunk can come up short, and it is trimmed to the bytes actually read.
            if (fetched < 1024) {
                chunk = Arrays.copyOf(chunk, fetched);
            }

            return wrapPacket(chunk);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] wrapPacket(byte[] chunk) {
        // The length field counts the header too, so a full chunk gives 1032.
        int packSize = chunk.length + 8;
        ByteBuffer packet = ByteBuffer.allocate(packSize);
        packet.put(buildHeader(packSize));
        packet.put(chunk);
        return packet.array();
    }

    private byte[] buildHeader(int packSize) {
        // The 16-bit fields are big-endian and keep only the low 16 bits, and the index is
        // one-based. Example: the third of 3 chunks, holding 452 bytes, gives count 0x00 0x03,
        // index 0x00 0x03 and length 0x01 0xCC.
        return new byte[] {
            0x01,
            (byte) ((totalChunks >> 8) & 0xFF), (byte) (totalChunks & 0xFF), // total packets of the file
            (byte) (((chunkIndex + 1) >> 8) & 0xFF), (byte) ((chunkIndex + 1) & 0xFF), // current packet index
            (byte) ((packSize >> 8) & 0xFF), (byte) (packSize & 0xFF), // length
            0
        };
    }
}
