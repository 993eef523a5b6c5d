/*
 * Holds the thread setup that each request applies through compose.
 */
package com.welmeza.voice.net;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Transformers shared by the requests.
 */
public class RxSchedulers {

    /** Works on the io scheduler and delivers on the main thread. */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        // The subscription and the network call run on io threads, and results reach subscribers
        // on the main thread, where they can update views.
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
