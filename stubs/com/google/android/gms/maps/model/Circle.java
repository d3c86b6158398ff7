// Stand-in for Google Maps SDK Circle (not served): a circle on the stand-in map, keeps its state, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap map;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;
    private float zIndex;

    // Made by GoogleMap.addCircle only.
    public Circle(GoogleMap map, CircleOptions o) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
        fillColor = o.fillColor;
        zIndex = o.zIndex;
    }

    public void remove() {
        map.removeObject(this);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }
}
