// Stand-in for Google Maps SDK GroundOverlay (not served): an image overlay on the stand-in map, keeps its state, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {

    private final GoogleMap map;
    private BitmapDescriptor image;
    private LatLng location;
    private float width;
    private float height;
    private LatLngBounds bounds;
    private float bearing;
    private float transparency;

    // Made by GoogleMap.addGroundOverlay only.
    public GroundOverlay(GoogleMap map, GroundOverlayOptions o) {
        if (o.image == null || (o.location == null && o.bounds == null)) {
            throw new IllegalArgumentException("Options doesn't specify an image or a position");
        }
        this.map = map;
        image = o.image;
        location = o.location;
        width = o.width;
        height = o.height;
        bounds = o.bounds;
        bearing = o.bearing;
        transparency = o.transparency;
    }

    public void remove() {
        map.removeObject(this);
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
