/*
 * Turns a map marker toward a bearing along the shorter way round. When its info window is open,
 * it also refreshes the window's anchor and snippet with the new rotation and the stored speed and
 * altitude. Calls do nothing while isRotating is true.
 */
package com.jalravia.enduro.lib;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;

public class MarkerRotator
{
    public static boolean isRotating = false;

    public static void rotateMarker (Marker marker, float toRotation, Context context, float anchorV)
    {
        if (marker != null)
        {
            if (!isRotating)
            {
                float st = marker.getRotation();
                // Wraps the difference into -180..179. From 350 toward 10, (10-350)%360 is -340,
                // adding 540 gives 200, and 200-180 gives +20, so newRot is 370 instead of a
                // 340-degree turn back.
                float newRot = st + (((toRotation - st)%360 + 540)%360 - 180);
                try
                {
                    marker.setRotation(newRot);
                    if (marker.isInfoWindowShown()) // update
                    {
                        Utils.UpdateMarkerInfoWindowAnchor(marker, anchorV);
                        marker.setSnippet(Utils.GetSnippetTextSelf(context, MyPropertiesLib.getInstance().selfSpeed, MyPropertiesLib.getInstance().selfAltitude, (int) newRot));
                        marker.showInfoWindow();
                    }
                }
                catch (Exception e)
                {
                    // EMPTY
                }
            }
        }
    }
}
