/*
 * Holds the same track point as LocationDBValue but keeps speed and the five int fields as text.
 * The text is built from numbers, either from a LocationDBValue or from separate values.
 * LocationDBValue's constructor that takes this class parses it back.
 */
package com.jalravia.enduro.lib;

import java.util.Locale;

public class LocationDBValueNew
{
    private String n;
    private double la, ln;
    public long t;
    public String s, r, a, e, b, c;

    public LocationDBValueNew()
    {
    }

    /**
     * A zero or negative speed becomes "0". Any other speed gets two decimals with a point
     * whatever the device locale, so 3.456 becomes "3.46".
     */
    private String GetStrFromFl (float fl)
    {
        if (fl <= 0)
            return "0";
        return String.format(Locale.US,"%.02f", fl);
    }

    public String getA()
    {
        return a;
    }

    public String getB()
    {
        return b;
    }

    public String getC()
    {
        return c;
    }

    public String getE()
    {
        return e;
    }

    public double getLa()
    {
        return la;
    }

    public double getLn()
    {
        return ln;
    }

    public String getN()
    {
        return n;
    }

    public String getR()
    {
        return r;
    }

    public String getS()
    {
        return s;
    }

    public long getT()
    {
        return t;
    }

    public LocationDBValueNew(LocationDBValue t)
    {
        n = t.getN();
        la = t.getLa();
        ln = t.getLn();
        this.t = t.getT();
        s = GetStrFromFl(t.getS());
        // The int fields keep their sign through String.valueOf, unlike speed, which is clamped to
        // "0".
        r = String.valueOf(t.getR());
        a = String.valueOf(t.getA());
        e = String.valueOf(t.getE());
        b = String.valueOf(t.getB());
        c = String.valueOf(t.getC());
    }

    public LocationDBValueNew(String n, double lat, double lon, long time, float speed, int rating, int acc, int elev, int bear, int cad)
    {
        this.n = n;
        la = lat;
        ln = lon;
        t = time;
        s = GetStrFromFl(speed);
        r = String.valueOf(rating);
        a = String.valueOf(acc);
        e = String.valueOf(elev);
        b = String.valueOf(bear);
        c = String.valueOf(cad);
    }
}
