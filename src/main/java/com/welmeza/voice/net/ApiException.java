/*
 * Carries the device's error message from BaseBeanMapper to ResponseSubscriber, which shows that
 * message unchanged.
 */
package com.welmeza.voice.net;

/**
 * A response whose code is not 0; the message is the device's msg.
 */
public class ApiException extends RuntimeException {

    public ApiException(String msg) {
        super(msg);
    }
}
