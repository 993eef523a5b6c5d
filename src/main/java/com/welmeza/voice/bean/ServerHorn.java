/*
 * Device record read from JSON with Gson, plus state the app keeps beside it. The annotated fields
 * take JSON keys spelled like the field names, and the unannotated fields still map under their
 * Java names. Gson uses the no-argument constructor, so the defaults below hold for any key the
 * JSON lacks: groupId 0, unicast on, an empty token and an empty group list. The getters and
 * setters only read and write the public fields, so both routes reach the same state.
 */
package com.welmeza.voice.bean;

import com.google.gson.annotations.SerializedName;
import com.welmeza.voice.net.bean.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class ServerHorn {

    public static final String IPCHPOWER = "IPCHPOWER";
    public static final String IPTRUMPET = "IPTRUMPET";

    @SerializedName("AliasName")
    public String AliasName;
    @SerializedName("Type")
    public String Type;
    @SerializedName("HardwareVersion")
    public String HardwareVersion;
    @SerializedName("SoftwareVersion")
    public String SoftwareVersion;
    @SerializedName("SN")
    public String SN;
    @SerializedName("IsDHCP")
    public boolean IsDHCP;
    @SerializedName("IPV4")
    public String IPV4;
    @SerializedName("SubnetMask")
    public String SubnetMask;
    @SerializedName("Gateway")
    public String Gateway;
    @SerializedName("DNS")
    public String DNS;

    /**
     * Boxed, so setGroupId or the full constructor can store null, and a caller that unboxes it
     * then throws.
     */
    public Long groupId = 0L;
    /**
     * These three flags are false until set, and nothing in this class changes them.
     */
    public boolean isOnline;
    public boolean isLogin;// 是否登录
    public boolean isChecked;
    public boolean isSingleCast = true;// 是否单播还是组播
    /**
     * Starts empty rather than null, but the full constructor and setToken can replace it with
     * null.
     */
    public String token = "";
    /**
     * Has no setter and is not a constructor argument, so callers change it in place.
     */
    public List<GroupInfo> groupInfo = new ArrayList<>();

    public ServerHorn() {
    }

    /**
     * Sets every field except groupInfo, which keeps its empty list.
     */
    public ServerHorn(String aliasName, String type, String hardwareVersion, String softwareVersion, String SN, boolean isDHCP, String IPV4, String subnetMask, String gateway, String DNS, Long groupId, boolean isOnline, boolean isLogin, boolean isChecked, boolean isSingleCast, String token) {
        AliasName = aliasName;
        Type = type;
        HardwareVersion = hardwareVersion;
        SoftwareVersion = softwareVersion;
        this.SN = SN;
        IsDHCP = isDHCP;
        this.IPV4 = IPV4;
        SubnetMask = subnetMask;
        Gateway = gateway;
        this.DNS = DNS;
        this.groupId = groupId;
        this.isOnline = isOnline;
        this.isLogin = isLogin;
        this.isChecked = isChecked;
        this.isSingleCast = isSingleCast;
        this.token = token;
    }

    public String getAliasName() {
        return AliasName;
    }

    public void setAliasName(String aliasName) {
        AliasName = aliasName;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getHardwareVersion() {
        return HardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        HardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion() {
        return SoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        SoftwareVersion = softwareVersion;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    /**
     * The boolean getters keep the getIs prefix rather than the isX form.
     */
    public boolean getIsDHCP() {
        return IsDHCP;
    }

    public void setIsDHCP(boolean isDHCP) {
        IsDHCP = isDHCP;
    }

    public String getIPV4() {
        return IPV4;
    }

    public void setIPV4(String IPV4) {
        this.IPV4 = IPV4;
    }

    public String getSubnetMask() {
        return SubnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        SubnetMask = subnetMask;
    }

    public String getGateway() {
        return Gateway;
    }

    public void setGateway(String gateway) {
        Gateway = gateway;
    }

    public String getDNS() {
        return DNS;
    }

    public void setDNS(String DNS) {
        this.DNS = DNS;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getIsSingleCast() {
        return isSingleCast;
    }

    public void setIsSingleCast(boolean isSingleCast) {
        this.isSingleCast = isSingleCast;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


}
