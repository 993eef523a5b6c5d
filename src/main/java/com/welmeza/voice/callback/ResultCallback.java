/*
 * Gives subscribers a completion handler that does nothing and an error handler that only prints
 * the stack trace, so an error always has a handler and subclasses need only onNext.
 */
package com.welmeza.voice.callback;

import rx.Subscriber;

/**
 * A Subscriber whose users override onNext (and onError if they need it).
 */
public abstract class ResultCallback<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }
}
