// Stand-in for Google Maps SDK Polyline (not served): a line on the stand-in map, keeps its state, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, this stub has no getters or setters for color, width, geodesic, caps or joint
 * type once built.
 */
public final class Polyline {

    private final GoogleMap map;
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean geodesic;
    private Cap startCap;
    private Cap endCap;
    private int jointType;
    private boolean visible = true;
    private Object tag;

    // Made by GoogleMap.addPolyline only.
    public Polyline(GoogleMap map, PolylineOptions o) {
        this.map = map;
        points = new ArrayList<>(o.points);
        color = o.color;
        width = o.width;
        geodesic = o.geodesic;
        startCap = o.startCap;
        endCap = o.endCap;
        jointType = o.jointType;
    }

    public void remove() {
        map.removeObject(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
