/*
 * Converts magnetic bearings to true ones using the platform's GeomagneticField declination,
 * cached in static state that only Get, under its class lock, reads and writes.
 */
package com.jalravia.enduro.lib;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public final class MagneticDeclination {

    private static LatLng pos;
    private static long   time;
    private static float  declination;

    private MagneticDeclination() {}

    public static synchronized float Get(LatLng current) {
        if (null == current) return 0f;

        long now = System.currentTimeMillis();

        // A cached value is reused for up to 10 minutes while the new position is within 2 km of
        // the cached one; otherwise it is recomputed.
        if (null != pos && (now - time) < 10*60*1000) {
            // recent value: reuse it if the position barely changed
            float[] results = new float[1];
            Location.distanceBetween(current.latitude, current.longitude,
                                     pos.latitude, pos.longitude, results);
            if (results[0] < 2000) {
                // within 2 km
                return declination;
            }
        }
        try {
            // Uses the altitude held in the shared properties; any failure yields a declination of
            // 0, which is cached like a real value.
            float alt = MyPropertiesLib.getInstance().selfAltitude; 
            GeomagneticField gmf = new GeomagneticField((float)current.latitude,(float)current.longitude,alt, now);

            declination = gmf.getDeclination(); 
        } catch(Exception e) {
            declination = 0f;
        }
        pos  = current;
        time = now;

        return declination;

    }

    public static float ToTrue(float magnetic, LatLng current) {
        float d = Get(current);
        // Wraps into 0 to 360: 350 + 15 gives 5, and 5 + -10 gives -5, shifted to 355.
        float t = (magnetic + d) % 360f;

        return t < 0 ? t + 360 : t;
    }
}
