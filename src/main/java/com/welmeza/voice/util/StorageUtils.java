/*
 * Resolves app-private folders below one root folder that is set at start-up.
 */
package com.welmeza.voice.util;

import android.content.Context;

import java.io.File;

/**
 * Folders under the app's files dir. init must run first (App.onCreate).
 */
public class StorageUtils {

    private static File rootDir;

    public static void init(Context context, String dirName) {
        // Only the path is stored here; no folder is created yet.
        rootDir = new File(context.getFilesDir(), dirName);
    }

    /**
     * files/&lt;dirName&gt;/record, created if missing.
     */
    public static File getRecordDir() {
        File dir = new File(rootDir, "record");
        if (!dir.exists()) {
            // mkdirs also creates files/<dirName> when that folder is missing.
            dir.mkdirs();
        }
        return dir;
    }
}
