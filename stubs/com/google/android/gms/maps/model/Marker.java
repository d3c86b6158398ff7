// Stand-in for Google Maps SDK Marker (not served): a marker on the stand-in map, keeps its state, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Unlike the SDK, this stub offers no isVisible, isFlat or getZIndex, so the values those setters
 * store are never read back.
 */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private float rotation;
    private boolean flat;
    private float zIndex;
    private boolean visible = true;
    private Object tag;

    // Made by GoogleMap.addMarker only.
    public Marker(GoogleMap map, String id, MarkerOptions o) {
        this.map = map;
        this.id = id;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        alpha = o.alpha;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        infoWindowAnchorU = o.infoWindowAnchorU;
        infoWindowAnchorV = o.infoWindowAnchorV;
        rotation = o.rotation;
        flat = o.flat;
        zIndex = o.zIndex;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.removeObject(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        infoWindowAnchorU = anchorU;
        infoWindowAnchorV = anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (visible) map.setInfoWindowMarker(this, true);
    }

    public void hideInfoWindow() {
        map.setInfoWindowMarker(this, false);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
