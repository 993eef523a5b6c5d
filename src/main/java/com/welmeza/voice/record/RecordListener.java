/*
 * Callbacks from AudioRecorder; only onRecordStart arrives on the caller's thread.
 */
package com.welmeza.voice.record;

import java.io.File;

public interface RecordListener {
    void onRecordStart();
    void onRecordFinished(File file);
    void onRecordCancelled();
    void onRecordTimeout();
}
