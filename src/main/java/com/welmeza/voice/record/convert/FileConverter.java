/*
 * Turns a recorded file into the file that FileChunkReader splits into packets.
 */
package com.welmeza.voice.record.convert;

import java.io.File;

public interface FileConverter {

    File convert(File sendFile);
}
