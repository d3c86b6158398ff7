/*
 * Static helpers that read GPX track points from a DOM tree into Android Location objects, plus
 * lenient number parsing and a wait on a shared map-clearing flag. GetLocationFromNode reads the
 * lat and lon attributes, then uses searchNodeListForTaget to find the ele, time and speed child
 * elements. It converts them with the parse helpers, which fall back to zero on bad input.
 */
package com.jalravia.enduro.lib;

import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GPX {

    /**
     * Returns milliseconds since the epoch, or 0 when the text doesn't match the format.
     */
    public static  Long getMillis(String dateString, DateFormat dateFormat)
    {
        Long mills = 0L;
        try{
            Date date = dateFormat.parse(dateString);
            mills = date.getTime();

        }catch (ParseException e)
        {
        }
        return mills;
    }
    public static Location GetLocationFromNode(Node node) {
        // Pattern letter Z expects a numeric offset such as +0000; text that fails to parse sets
        // the time to 0 through getMillis.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        NamedNodeMap attributes =node.getAttributes();
        // Both lat and lon attributes must be present; getNamedItem returns null otherwise and the
        // next call throws.
        Node coordinate = attributes.getNamedItem("lat");
        String latText = coordinate.getTextContent();
        double lat = Double.parseDouble(latText);
        coordinate = attributes.getNamedItem("lon");
        String lonText = coordinate.getTextContent();
        double lon = Double.parseDouble(lonText);
        // The provider name is the raw coordinate text, e.g. "45.1:7.6".
        String prov = latText;
        prov+=":"+lonText;
        Location newLoc = new Location(prov);
        newLoc.setLatitude(lat);
        newLoc.setLongitude(lon);
        NodeList children = node.getChildNodes();
        String value = GPX.searchNodeListForTaget(children,"ele");
        // An empty string means the element is absent or has no child, so that Location field
        // stays unset.
        if (!value.isEmpty())
        {
            newLoc.setAltitude(GPX.GetDoubleFromString(value));
        }
        value=GPX.searchNodeListForTaget(children, "time");
        if (!value.isEmpty())
        {
            newLoc.setTime(getMillis(value,simpleDateFormat));
        }
        value = GPX.searchNodeListForTaget(children,"speed");
        if (!value.isEmpty())
        {
            newLoc.setSpeed(GPX.GetFloatFromString(value));
        }
        return newLoc;
    }
    public static int GetIntFromString(String source)
    {
        try{
            // Null or non-numeric input throws inside the try, so the method returns 0.
            return Integer.valueOf(source);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }
    public static float GetFloatFromString(String source)
    {
        try{
            // Accepts a comma as the decimal separator, e.g. "3,5" gives 3.5; bad or null input
            // gives 0.
            return  Float.valueOf(source.replace(',','.'));
        }
        catch (Exception ex)
        {
            return  0.0f;
        }
    }
    public static double  GetDoubleFromString(String source)
    {
        try{
            return Double.valueOf(source.replace(',','.'));
        }
        catch (Exception exception)
        {
            return 0.0;
        }
    }
    /**
     * Blocks the calling thread, polling every 500 ms while
     * MyPropertiesLib.getInstance().clearingMap is true. The counter starts at 6 and reaches -1 on
     * the eighth pass, which forces the flag false, so the wait is at most about 4 seconds plus
     * the final pause.
     */
    public static void WaitClearMapComplete()
    {
        int i=6;
        while(MyPropertiesLib.getInstance().clearingMap )
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                System.err.println(e.getLocalizedMessage());
            }
            if (i<0)
                MyPropertiesLib.getInstance().clearingMap =false;
            i--;
        }
        // Always waits a further 500 ms, even when the flag was already false.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            System.err.println(e.getLocalizedMessage());
        }

    }
    /**
     * Checks only direct children, matching the qualified node name exactly. The first matching
     * element with a child supplies that child's node value, and matches without children are
     * skipped.
     */
    public static String searchNodeListForTaget(NodeList nodes, String target) {

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node nodeChild = nodes.item(i);
            if (nodeChild.getNodeName().equals(target))
            {
                if (nodeChild.getFirstChild()!=null)
                {
                    return nodeChild.getFirstChild().getNodeValue();
                }
            }

        }
        return  "";
    }
}
