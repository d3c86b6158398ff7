/*
 * Carries one map overlay: an image, the bounds it covers, a transparency value and a list of
 * points, all public fields. The constructor stores the given list reference, so later changes to
 * it show through points.
 */
package com.jalravia.enduro;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class OverlayData {
    public BitmapDescriptor image;
    public LatLngBounds bounds;
    public float transparency;
    public List<LatLng> points;

    public OverlayData(BitmapDescriptor image, LatLngBounds bounds, float transparency, List<LatLng> points){
        this.image = image;
        this.bounds = bounds;
        this.transparency = transparency;
        this.points = points;
    }
}
