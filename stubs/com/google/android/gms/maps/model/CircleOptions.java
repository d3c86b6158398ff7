// Stand-in for Google Maps SDK CircleOptions (not served): collects a circle's settings, SDK defaults.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK, these options have no getters such as getCenter or getRadius.
 */
public final class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor = 0xff000000;
    float strokeWidth = 10.0f;
    int fillColor;
    float zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
