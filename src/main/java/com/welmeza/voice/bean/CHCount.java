/*
 * Gson model holding the count read from the "GroupCount" key.
 */
package com.welmeza.voice.bean;

import com.google.gson.annotations.SerializedName;

public class CHCount {

    @SerializedName("GroupCount")
    public int groupCount;

}
