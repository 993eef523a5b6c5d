/*
 * One child row: a ServerHorn when isServerHorn is set, otherwise a GroupInfo.
 */
package com.welmeza.voice.bean;

import com.welmeza.voice.net.bean.GroupInfo;

public class ChildEntity {

    public boolean isServerHorn;// 是否是ServerHorn，否则是GroupInfo

    public ServerHorn serverHorn;

    public GroupInfo groupInfo;
}
