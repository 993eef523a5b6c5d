/*
 * Plain public fields whose names are kept exactly as the reply spells them.
 */
package com.welmeza.voice.bean;

public class RecordSpeakResp {

    public String Type;
    public int Serial;
    public String CMD;
    public boolean Accept;
    public boolean SpeakBusy;
    public Devices devices;

    public static class Devices{
        public String SN;
    }

}
