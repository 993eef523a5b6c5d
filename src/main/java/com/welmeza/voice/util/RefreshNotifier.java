/*
 * Signals a single refresh to one subscriber.
 */
package com.welmeza.voice.util;

import com.welmeza.voice.callback.ResultCallback;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Asks for one refresh.
 */
public class RefreshNotifier {

    /** Calls callback.onNext(null) once, then onCompleted, on an io thread. */
    public static void register(ResultCallback<Object> callback) {
        // The callback runs off the main thread, so it must not update views directly.
        Observable.just(null).subscribeOn(Schedulers.io()).subscribe(callback);
    }
}
