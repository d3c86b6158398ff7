/*
 * Holds an id, name, short name, latitude, longitude and count, all set once by the constructor.
 * Each getter returns one field unchanged, and there are no setters, so a Tag's values do not
 * change after it is built.
 */
package com.jalravia.enduro.lib;

public class Tag {
    private String id;
    private String n;
    private String sn;
    private double la;
    private double ln;
    private int c;

    public Tag(String id, String name, String shortName, double latitude, double longitude, int count) {
        this.id = id;
        this.n = name;
        this.sn = shortName;
        this.la = latitude;
        this.ln = longitude;
        this.c = count;
    }

    public int getC() {
        return c;
    }

    public String getId() {
        return id;
    }

    public double getLa() {
        return la;
    }

    public double getLn() {
        return ln;
    }

    public String getN() {
        return n;
    }

    public String getSn() {
        return sn;
    }
}
