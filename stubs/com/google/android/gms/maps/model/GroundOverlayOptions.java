// Stand-in for Google Maps SDK GroundOverlayOptions (not served): collects an image overlay's settings.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK, which throws when both position and positionFromBounds are set, this stub
 * accepts both.
 */
public final class GroundOverlayOptions {

    BitmapDescriptor image;
    LatLng location;
    float width;
    float height = -1f;
    LatLngBounds bounds;
    float bearing;
    float transparency;

    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        image = imageDescriptor;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        return position(location, width, -1f);
    }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = ((bearing % 360.0f) + 360.0f) % 360.0f;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0.0f || transparency > 1.0f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }
}
