// Stand-in for Google Maps SDK Projection (not served): Web-Mercator projection of a camera over the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        // The camera target sits at the centre of the padded area; the view is turned by the bearing.
        double dx = point.x - (padding[0] + (width - padding[0] - padding[2]) / 2.0);
        double dy = point.y - (padding[1] + (height - padding[1] - padding[3]) / 2.0);
        double b = Math.toRadians(camera.bearing);
        double x = (camera.target.longitude + 180.0) / 360.0 * worldSize + dx * Math.cos(b) - dy * Math.sin(b);
        double y = mercatorY(camera.target.latitude) * worldSize + dx * Math.sin(b) + dy * Math.cos(b);
        return new LatLng(latitudeOf(y / worldSize), x / worldSize * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, farRight, bounds);
    }

    // 0 at the north edge of the Mercator world, 1 at the south edge.
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
