/*
 * One amplifier channel, serving as both the JSON reply item and the database row. The reply fills
 * groupId and groupName, and the app adds the row id, the owning SN and two flags.
 */
package com.welmeza.voice.net.bean;

/**
 * One channel of an amplifier. groupId and groupName come from the amplifier's JSON; id is
 * assigned by the database and SN names the amplifier.
 */
public class GroupInfo {

    /**
     * Long rather than long, so it stays null until the database assigns it.
     */
    public Long id;
    public int groupId;
    public String groupName;
    public String SN;
    public boolean isSelect;
    public boolean isLogin;

    public GroupInfo() {
    }

    /**
     * Takes every field as given, including the row id.
     */
    public GroupInfo(Long id, int groupId, String groupName, String SN, boolean isSelect, boolean isLogin) {
        this.id = id;
        this.groupId = groupId;
        this.groupName = groupName;
        this.SN = SN;
        this.isSelect = isSelect;
        this.isLogin = isLogin;
    }
}
