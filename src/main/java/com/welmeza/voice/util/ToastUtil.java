/*
 * Shows short toasts on the main thread, posting them there when called from other threads.
 */
package com.welmeza.voice.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welmeza.voice.App;

/**
 * Short toasts with the application context; safe to call from any thread.
 */
public class ToastUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            // Off the main thread the toast is queued on the main looper, so it appears after the
            // calling thread has moved on.
            mainHandler.post(() -> Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show());
        }
    }
}
