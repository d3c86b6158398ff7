/*
 * Holds a plain record of public numeric fields that callers read and update directly; the
 * constructor resets every field to zero except mna, which starts at the largest double.
 */
package com.jalravia.enduro;

public class StatsValue {
    public int sp;
    public float ss;
    public float ms;
    public float avs;
    public float dm;
    public long st;
    public long d;
    public double mna;
    public double mxa;
    public long tims;
    public long timt;

    public StatsValue(){
        sp = 0;
        ss = 0;
        ms = 0;
        avs = 0;
        dm = 0;
        st = 0;
        d = 0;
        // starts high so the first recorded value becomes the minimum
        mna = Double.MAX_VALUE;
        mxa = 0;
        tims = 0;
        timt = 0;
    }
}
