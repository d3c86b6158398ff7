/*
 * Compass overlay for an osmdroid map that turns the map back to north orientation on a confirmed
 * single tap, then runs the normal compass tap handling.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

public class NorthCompassOverlay extends CompassOverlay {
    public NorthCompassOverlay(Context ctx, IOrientationProvider orientationProvider, MapView mapView) {
        // The orientation provider argument is not used; the two-argument super constructor is
        // called.
        super(ctx, mapView);
    }
    // A tap turns the map back to north
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        mapView.setMapOrientation(0.0F);
        return super.onSingleTapConfirmed(e, mapView);
    }
}
