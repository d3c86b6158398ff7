/*
 * Holds five string fields for one group message in public fields; one constructor leaves them
 * null and the other sets all five.
 */
package com.jalravia.enduro.lib;

/**
 * Plain holder with public fields.
 */
public class GroupActivatedMessage {
    public String title;
    public String message;
    public String devid;
    public String group;
    public String psid;

    /**
     * Leaves every field null.
     */
    public GroupActivatedMessage()
    {

    }
    /**
     * The arguments follow field order, and all are strings, so swapping two compiles silently.
     */
    public GroupActivatedMessage(String title, String message, String devid, String group, String psid) {
        this.title = title;
        this.message = message;
        this.devid = devid;
        this.group = group;
        this.psid = psid;
    }
}
