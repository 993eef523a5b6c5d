/*
 * One parent row holding a ServerHorn or a Group, with its child rows.
 */
package com.welmeza.voice.bean;

import java.util.ArrayList;
import java.util.List;

public class ParentEntity {

    public boolean isServerHorn;// 是否是ServerHorn，否則是组

    public Group group;

    public ServerHorn serverHorn;

    /**
     * Starts as an empty list, never null, so rows can be added at once.
     */
    public List<ChildEntity> childEntities = new ArrayList<>();

}
