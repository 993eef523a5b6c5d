/*
 * Carries the seek bar's final progress value to whatever listens for this event type on RxBus.
 */
package com.welmeza.voice.event;

/**
 * Volume seek bar released; posted on RxBus by SystemFragment.
 */
public class ProgressChangedEvent {

    private final int progress;

    public ProgressChangedEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
