/*
 * Mutable holder of public numeric fields, all zero by default except mna, which starts at
 * Double.MAX_VALUE.
 */
package com.jalravia.enduro.lib;

public class StatsValue {
    public int sp = 0;
    public float ss = 0.0f;
    public float ms = 0.0f;
    public float avs = 0.0f;
    public float dm = 0.0f;
    public float dDHm = 0.0f;
    public long st = 0L;
    public long d = 0L;
    public double mna = Double.MAX_VALUE;
    public double mxa = 0f;
    public long tims = 0L;
    public long timt = 0L;
    public double alt = 0d;
}
