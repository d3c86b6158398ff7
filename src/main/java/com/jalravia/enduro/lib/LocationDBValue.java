/*
 * Holds one stored track point with numeric fields. The ten-argument constructor copies its
 * parameters in order. The other constructor converts a LocationDBValueNew, whose speed and five
 * int fields are text, back into numbers. Field text that cannot be parsed turns into 0 instead of
 * throwing.
 */
package com.jalravia.enduro.lib;

public class LocationDBValue
{
    private String n;
    private double la, ln;
    public long t;
    public float s;
    public int r, a, e, b, c;

    public LocationDBValue ()
    {
    }

    /**
     * Commas become points first, so "3,50" parses as 3.5; null or unreadable text gives 0.
     */
    private float GetFloatFromString (String src)
    {
        try
        {
            return Float.valueOf(src.replace(',', '.'));
        }
        catch (Exception e)
        {
            return 0F;
        }
    }

    /**
     * "" gives 0 without an exception; null, "12.5" or a number outside the int range also give 0
     * through the catch.
     */
    private int GetIntFromString (String src)
    {
        int res = 0;
        try
        {
            if (!src.equals(""))
                res = Integer.valueOf(src);
        }
        catch (Exception e)
        {
            // EMPTY
        }
        return res;
    }

    public int getA()
    {
        return a;
    }

    public int getB()
    {
        return b;
    }

    public int getC()
    {
        return c;
    }

    public int getE()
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

    public int getR()
    {
        return r;
    }

    public float getS()
    {
        return s;
    }

    public long getT()
    {
        return t;
    }

    /**
     * Speed rounded by LocationDBValueNew stays rounded: 3.456 stored as "3.46" comes back as
     * 3.46, and any speed at or below zero comes back as 0.
     */
    public LocationDBValue(LocationDBValueNew t)
    {
        n = t.getN();
        la = t.getLa();
        ln = t.getLn();
        this.t = t.getT();
        s = GetFloatFromString(t.getS());
        r = GetIntFromString(t.getR());
        a = GetIntFromString(t.getA());
        e = GetIntFromString(t.getE());
        b = GetIntFromString(t.getB());
        c = GetIntFromString(t.getC());
    }

    public LocationDBValue(String n, double lat, double lon, long time, float speed, int rating, int acc, int elev, int bear, int cad)
    {
        this.n = n;
        la = lat;
        ln = lon;
        t = time;
        s = speed;
        r = rating;
        a = acc;
        e = elev;
        b = bear;
        c = cad;
    }
}
