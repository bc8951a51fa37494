/*
 * Holds a shortcut's display name and description with its key and modifier codes, set through the
 * constructor or the setters. keyName and description are protected so that subclasses can assign
 * them directly. keycode and modifier stay private.
 */
package com.weldenex.model;

/**
 * A key binding made of a name, a description, a keycode and a modifier.
 */
public class CombinationKey {
    protected String keyName;
    protected String description;
    private int keycode;
    private int modifier;

    /**
     * Leaves both strings null and both codes 0; a subclass constructor without an explicit super
     * call runs this one.
     */
    public CombinationKey() {
    }

    public CombinationKey(String keyName, String description, int keycode, int modifier) {
        this.keyName = keyName;
        this.description = description;
        this.keycode = keycode;
        this.modifier = modifier;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getKeycode() {
        return keycode;
    }

    public void setKeycode(int keycode) {
        this.keycode = keycode;
    }

    public int getModifier() {
        return modifier;
    }

    public void setModifier(int modifier) {
        this.modifier = modifier;
    }
}
