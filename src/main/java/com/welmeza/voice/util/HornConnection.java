/*
 * Ties one ticked row, fixed by its group and child positions, to a 30-second timer on the main
 * looper. Each call to start pushes the deadline back, so a row is reported only after a full idle
 * period with no start.
 */
package com.welmeza.voice.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Idle countdown for one ticked device. start() (re)starts it, stop() cancels it; when it runs
 * out, the listener's onChildCheckCleared is called once on the main thread. Safe to call from
 * any thread.
 */
public class HornConnection {

    /**
     * For example, calls to start at 0 s and again at 20 s lead to a single timeout at 50 s.
     */
    public static final long IDLE_TIMEOUT_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int groupPosition;
    private final int childPosition;
    private DisconnectListener listener;

    /**
     * A single Runnable instance, so removeCallbacks finds what postDelayed queued; a new lambda
     * on each call would not match.
     */
    private final Runnable timeout = this::onTimeout;

    public HornConnection(int groupPosition, int childPosition) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, IDLE_TIMEOUT_MS);
    }

    public void stop() {
        handler.removeCallbacks(timeout);
    }

    private void onTimeout() {
        // When no listener is set, the timeout passes without effect.
        if (listener != null) {
            listener.onChildCheckCleared(groupPosition, childPosition);
        }
    }

    public interface DisconnectListener {
        void onChildCheckCleared(int groupPosition, int childPosition);
    }
}
