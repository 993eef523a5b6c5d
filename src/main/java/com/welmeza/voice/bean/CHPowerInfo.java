/*
 * Holds one amplifier's login name and password together with its token, keyed by the amplifier's
 * SN.
 */
package com.welmeza.voice.bean;

/**
 * Login data of an amplifier, one row per SN.
 */
public class CHPowerInfo {

    public String SN;
    public String token;
    public String userName;
    public String password;

    public CHPowerInfo() {
    }

    /**
     * Fills all four fields exactly as given, with no checks.
     */
    public CHPowerInfo(String SN, String token, String userName, String password) {
        this.SN = SN;
        this.token = token;
        this.userName = userName;
        this.password = password;
    }
}
