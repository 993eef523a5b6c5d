/*
 * Turns presses on the button into recording callbacks. A press starts, and a release inside the
 * button reports the hold time. A release outside, dragging off the button or a system cancel
 * reports a cancel. The tracking flag ensures that only the first ending of a touch is reported,
 * and the label switches between the idle and held texts.
 */
package com.welmeza.voice.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Hold-to-talk button. Each touch ends in exactly one of onFingerUp or onFingerCancel; sliding
 * off the button cancels.
 */
public class RecordView extends AppCompatButton {
    private static final String TEXT_IDLE = "按住说话";
    private static final String TEXT_HELD = "松开发送";

    private FingerListener listener;
    /**
     * True from ACTION_DOWN until the touch has been reported as up or cancelled.
     */
    private boolean tracking;

    public interface FingerListener {
        void onFingerDown();

        void onFingerUp(long heldMillis);

        void onFingerCancel();
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(TEXT_IDLE);
    }

    public void setFingerListener(FingerListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                setText(TEXT_HELD);
                if (listener != null) {
                    listener.onFingerDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds cancels at once, and the later ACTION_UP finds tracking false
                // and is ignored.
                if (tracking && !isInside(event)) {
                    finish(false, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    finish(isInside(event), event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    finish(false, event);
                }
                break;
        }
        // Returning true for ACTION_DOWN is what makes Android send the rest of the gesture to
        // this view. The button's default click handling never runs.
        return true;
    }

    private boolean isInside(MotionEvent event) {
        // The bounds include the edges: on a button 200 pixels wide, x from 0 to 200 counts as
        // inside and -1 does not.
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() <= getWidth() && event.getY() <= getHeight();
    }

    private void finish(boolean up, MotionEvent event) {
        tracking = false;
        // The flag and label are reset before the listener is called, so a listener that throws
        // still leaves the button idle.
        setText(TEXT_IDLE);
        if (listener == null) {
            return;
        }
        if (up) {
            // The hold time is the gap between this event and the touch's ACTION_DOWN; for
            // example, 6200 minus 5000 gives 1200 ms.
            listener.onFingerUp(event.getEventTime() - event.getDownTime());
        } else {
            listener.onFingerCancel();
        }
    }
}
