/*
 * Provides static spherical-earth helpers on degree coordinates: initial bearing, great-circle
 * distance in meters and a plain average of points.
 */
package com.jalravia.enduro;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeoUtils {
    public static double bearing(double startLat, double startLng, double endLat, double endLng){
        double latitude1 = Math.toRadians(startLat);
        double latitude2 = Math.toRadians(endLat);
        double longDiff= Math.toRadians(endLng-startLng);
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

        // Adding 360 and taking the remainder maps atan2's -180..180 range onto 0..360; e.g. from
        // (0,0) to (0,1) gives 90, and to (0,-1) gives -90+360 = 270.
        return (Math.toDegrees(Math.atan2(y, x))+360)%360;
    }

    // Great-circle distance in meters
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        // Rounding can push the value just outside acos's domain
        dist = Math.max(-1.0, Math.min(1.0, dist));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Example: points one degree apart along a meridian give 1 degree here, then 1*60*1.1515 =
        // 69.09, and times 1609.34 about 111,190 meters.
        dist = dist * 60 * 1.1515;

        dist=dist*1609.34;

        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    public static LatLng computeCentroid(List<LatLng> points) {
        double latitude = 0;
        double longitude = 0;
        int n = points.size();

        for (LatLng point : points) {
            latitude += point.latitude;
            longitude += point.longitude;
        }

        // An empty list makes n zero, so both coordinates become NaN rather than throwing.
        return new LatLng(latitude/n, longitude/n);
    }
}
