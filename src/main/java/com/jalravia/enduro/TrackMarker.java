/*
 * Wraps an osmdroid marker with a TrackInfoWindow and reports its clicks to MapsActivity. A click
 * on a titled marker closes the other TrackMarkers' windows, then toggles this one's window and
 * calls OSMMarkerClicked or OSMInfoWindowClosed. Two constructors copy the fields of a Google Maps
 * MarkerOptions into the osmdroid setters. Rotation is mirrored as 360 minus the angle on both set
 * and get.
 */
package com.jalravia.enduro;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.MarkerOptions;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import org.osmdroid.util.GeoPoint;

public class TrackMarker extends Marker {

    private MapsActivity mapsActivity;
    private TrackInfoWindow infoWindow;
    private MapView mapView;
    private Object tag = null;

    public TrackMarker(MapView mapView, MapsActivity mapsContext){
        super(mapView);
        this.mapView = mapView;
        mapsActivity = mapsContext;
        // The field is still null while the constructor runs, so every marker gets its own window.
        if (infoWindow == null){
            infoWindow = new TrackInfoWindow(R.layout.custom_infowindow2, mapView);
            setInfoWindow(infoWindow);
        }

        setOnMarkerClickListener((clickedMarker, clickedMapView) -> {
            // Untitled markers consume the click without opening any window.
            if (clickedMarker.getTitle() == null || clickedMarker.getTitle().isEmpty()) {
                return true;
            }
            for (Object overlay : clickedMapView.getOverlays()) {
                if (overlay instanceof TrackMarker) {
                    TrackMarker mkr = (TrackMarker) overlay;
                    if (mkr != clickedMarker) {
                        mkr.closeInfoWindow();
                    }
                }
            }

            // The window's open state picks the branch, so repeated clicks alternate between
            // opening and closing.
            if (!clickedMarker.isInfoWindowOpen() && !clickedMarker.isInfoWindowShown()) {
                clickedMarker.showInfoWindow();
                if (mapsActivity != null){
                    if (clickedMarker instanceof TrackMarker) {
                        mapsActivity.OSMMarkerClicked((TrackMarker) clickedMarker);
                    }
                }
            } else {
                clickedMarker.closeInfoWindow();
                if (mapsActivity != null){
                    if (clickedMarker instanceof TrackMarker) {
                        mapsActivity.OSMInfoWindowClosed((TrackMarker) clickedMarker);
                    }
                }
            }
            return true;
        });

    }

    @Override
    public float getRotation() {
        // Both accessors mirror the angle, so a value reads back unchanged: setting 30 stores 330
        // in the base class and getRotation returns 30.
        return 360-super.getRotation();
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public void setRotation(float rotation){
        super.setRotation(360 - rotation);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void showInfoWindow(){
        // Every info window on this map is closed before this one opens.
        TrackInfoWindow.closeAllInfoWindowsOn(mapView);
        super.showInfoWindow();
    }

    public TrackMarker(MapView mapView, MarkerOptions mo, Drawable icon, MapsActivity mapsActivity){
        this(mapView, mo, mapsActivity);
        setIcon(icon);
    }

    public TrackMarker(MapView mapView, MarkerOptions mo, MapsActivity mapsActivity) {
        this(mapView, mapsActivity);
        // Rotation passes through the mirrored setRotation, so the value given in the options is
        // the one getRotation later returns.
        setPosition(new GeoPoint(mo.getPosition().latitude, mo.getPosition().longitude));
        setTitle(mo.getTitle());
        setSnippet(mo.getSnippet());
        setAlpha(mo.getAlpha());
        setAnchor(mo.getAnchorU(), mo.getAnchorV());
        setRotation(mo.getRotation());
        setInfoWindowAnchor(mo.getInfoWindowAnchorU(), mo.getInfoWindowAnchorV());
        setFlat(mo.isFlat());
    }

}
