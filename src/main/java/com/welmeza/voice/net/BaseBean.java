/*
 * Mirrors the JSON envelope that Gson fills for every amplifier reply, with the payload typed by
 * T.
 */
package com.welmeza.voice.net;

/**
 * The device's response envelope: code 0 means success, otherwise msg says what failed.
 */
public class BaseBean<T> {

    public int code;
    public String msg;
    public T data;
}
