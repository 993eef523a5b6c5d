/*
 * Holds a helper that closes resources without making callers handle errors from close.
 */
package com.welmeza.voice.util;

import java.io.Closeable;
import java.io.IOException;

public class FileUtils {

    /**
     * Closes streams and RandomAccessFile, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
