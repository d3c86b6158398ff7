// Stand-in for Google Maps SDK VisibleRegion (not served): corners and bounds of the area a camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    // Made by Projection.getVisibleRegion only.
    public VisibleRegion(LatLng nearLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
