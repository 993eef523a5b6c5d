/*
 * Adapts an RxJava subscription to HttpCallback: onStart is forwarded when the subscription
 * starts, each value becomes onSuccess, and any error becomes one onFailure message.
 */
package com.welmeza.voice.net;

import rx.Subscriber;

/**
 * Hands each event to an HttpCallback; an error becomes a readable message.
 */
public class ResponseSubscriber<T> extends Subscriber<T> {

    private final HttpCallback<T> callback;

    public ResponseSubscriber(HttpCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        // RxJava calls this on the subscribing thread, before any scheduler switch takes effect.
        callback.onStart();
    }

    @Override
    public void onNext(T t) {
        callback.onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // Only an ApiException keeps its own text. Every other error, such as a timeout or
        // unreadable JSON, shows the fixed network-failure text.
        callback.onFailure(e instanceof ApiException ? e.getMessage() : "网络连接失败");
    }

    @Override
    public void onCompleted() {
    }
}
