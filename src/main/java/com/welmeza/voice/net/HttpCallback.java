/*
 * Lets a screen react to a request's start, its unwrapped data or a failure message without
 * handling RxJava itself.
 */
package com.welmeza.voice.net;

/**
 * Result of one request, as handed on by ResponseSubscriber.
 */
public interface HttpCallback<T> {

    void onStart();

    void onSuccess(T data);

    /** msg is the device's message, or a short text for a network failure. */
    void onFailure(String msg);
}
