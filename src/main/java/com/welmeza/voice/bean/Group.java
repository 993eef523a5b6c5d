/*
 * A named area made of a database id and a display name.
 */
package com.welmeza.voice.bean;

/**
 * An area that horns are grouped into; id is assigned by the database.
 */
public class Group {

    /**
     * Long rather than long, so it can stay null until the database assigns it.
     */
    public Long id;
    public String name;

    public Group() {
    }

    public Group(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
