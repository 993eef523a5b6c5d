/*
 * Holds the token the amplifier returns when logging on, which later requests pass as Token.
 */
package com.welmeza.voice.net.bean;

/**
 * Data of a successful LogOn.
 */
public class LoginResult {

    public String token;
}
