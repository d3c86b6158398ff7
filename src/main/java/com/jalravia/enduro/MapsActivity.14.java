package com.jalravia.enduro;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.wearable.DataClient;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import geo.GeoCoordinate;
import org.osmdroid.views.MapView;

/**
 * Map screen that can draw on either Google Maps (mMap) or osmdroid (osmMap), so each marker and
 * line exists in both forms. It also registers as a wearable DataClient listener.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    private GoogleMap mMap;
    private MapView osmMap;

    private int iconSize;
    private Marker marker1, marker2, distanceMarker;
    private Polyline distanceLine;
    private float displayDensity;
    private TrackMarker marker1OSM, marker2OSM, distanceMarkerOSM;
    private TrackPolyline distanceLineOSM;
    private ScaleBarOverlay mScaleBar;
    /**
     * Every record notification is posted under this one id, so each notify call replaces the
     * shown notification instead of adding a new one.
     */
    static public int NOTIFICATION_RECORD_ID = 741023;
    /**
     * Set when a distance-line update is skipped because the screen is off, and cleared whenever
     * an update runs. Both the Google and the OSM update paths share it.
     */
    private boolean wantUpdateLineBetweenMarkers;
    private Context appContext;
    private TextView statusTextView, speedTextView, satellitesTextView, speedTextViewUnits;
    private TextView groupTextView;
    private TextView groupTextViewTitle;

    /**
     * Draws the distance label and connecting line between marker1 and marker2. While the screen
     * is off it only records that an update is pending and draws nothing.
     */
    private void UpdateLineBetweenMarkers() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            wantUpdateLineBetweenMarkers = true;
            return;
        } else {
            wantUpdateLineBetweenMarkers = false;
        }
        try {
            if (marker1 != null && marker2 != null) {
                // The same marker chosen twice has no distance to show, so the label and line are
                // hidden.
                if (marker1 == marker2) {
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(false);
                    }
                    if (distanceLine != null) {
                        distanceLine.setVisible(false);
                    }
                    return;
                }
                float[] results = new float[1];
                // results[0] is the distance in meters.
                Location.distanceBetween(marker1.getPosition().latitude, marker1.getPosition().longitude, marker2.getPosition().latitude, marker2.getPosition().longitude, results);
                // Points 5 m apart or closer are treated as the same spot, and the label and line
                // are hidden.
                if (results[0] > 5) {
                    String distance = Utils.distanceText(results[0], MyPropertiesLib.getInstance().units == 1, this);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(marker1.getPosition());
                    builder.include(marker2.getPosition());
                    LatLng center = builder.build().getCenter();

                    BitmapDescriptor bitmapDescriptor = Utils.DrawTextToBitmapDescriptor(distance, 9, iconSize, Color.RED, displayDensity);

                    // The label is turned to follow the line, using raw degree differences. For
                    // marker1 at (0,0) and marker2 at (1,1): (0-1)/(1-0) = -1, atan gives -45°.
                    // Because atan stays within -90°..90°, the text is never upside down. Equal
                    // longitudes give ±Infinity and so ±90°.
                    float angle = (float) Math.toDegrees(Math.atan((marker1.getPosition().latitude - marker2.getPosition().latitude) / (marker2.getPosition().longitude - marker1.getPosition().longitude)));

                    // The label marker and the line are created once, then moved and updated on
                    // later calls.
                    if (distanceMarker == null) {
                        MarkerOptions marker = new MarkerOptions()
                                .position(center)
                                .icon(bitmapDescriptor)
                                .anchor(0.5f, 0.7f)
                                .rotation(angle)
                                .flat(true)
                                .zIndex(10000); // Higher zIndex value draws the marker on top of the other
                        distanceMarker = mMap.addMarker(marker);
                    } else {
                        distanceMarker.setIcon(bitmapDescriptor);
                        distanceMarker.setPosition(center);
                        distanceMarker.setRotation(angle);
                    }
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(true);
                        // A null tag makes UpdateMarkerInfoWindowAnchorOSM skip the marker, so the
                        // distance label never gets an info-window anchor.
                        distanceMarker.setTag(null);
                    }
                    // The center is a middle vertex so the line passes under the label.
                    List<LatLng> points = new ArrayList<>();
                    // add the latlngs in the same order as displayed on the polyline
                    try {
                        points.add(marker1.getPosition());
                        points.add(center);
                        points.add(marker2.getPosition());
                        if (distanceLine == null) {
                            PolylineOptions polylineOptions = new
                                    PolylineOptions();
                            polylineOptions.addAll(points);
                            polylineOptions.width(3);
                            polylineOptions.color(Color.RED);
                            distanceLine = mMap.addPolyline(polylineOptions);
                        } else {
                            distanceLine.setPoints(points);
                        }
                        if (distanceLine != null) {
                            distanceLine.setVisible(true);
                        }

                    } catch (Exception ex) {
                        System.err.println(ex.getLocalizedMessage());
                    }
                } else {
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(false);
                    }
                    if (distanceLine != null) {
                        distanceLine.setVisible(false);
                    }
                }
            } else {
                if (distanceMarker != null) {
                    distanceMarker.setVisible(false);
                }
                if (distanceLine != null) {
                    distanceLine.setVisible(false);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * osmdroid twin of UpdateLineBetweenMarkers, following the same rules for screen-off,
     * same-marker and 5 m.
     */
    private void UpdateLineBetweenMarkersOSM() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            wantUpdateLineBetweenMarkers = true;
            return;
        } else {
            wantUpdateLineBetweenMarkers = false;
        }
        try {
            if (marker1OSM != null && marker2OSM != null) {
                if (marker1OSM == marker2OSM) {
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(false);
                    }
                    if (distanceLineOSM != null) {
                        distanceLineOSM.setVisible(false);
                    }
                    return;
                }
                float[] results = new float[1];
                Location.distanceBetween(marker1OSM.getPosition().getLatitude(), marker1OSM.getPosition().getLongitude(), marker2OSM.getPosition().getLatitude(), marker2OSM.getPosition().getLongitude(), results);
                if (results[0] > 5) {
                    String distance = Utils.distanceText(results[0], MyPropertiesLib.getInstance().units == 1, this);
                    // Google's LatLngBounds is used only to compute the midpoint of the two OSM
                    // positions.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(marker1OSM.getPosition().getLatitude(), marker1OSM.getPosition().getLongitude()));
                    builder.include(new LatLng(marker2OSM.getPosition().getLatitude(), marker2OSM.getPosition().getLongitude()));
                    LatLng center = builder.build().getCenter();

                    // osmdroid markers take a Drawable, so a plain Bitmap is drawn here instead of
                    // a BitmapDescriptor.
                    Bitmap bitmap = Utils.DrawTextToBitmap(distance, 9, iconSize, Color.RED, displayDensity);

                    float angle = (float) Math.toDegrees(Math.atan((marker1OSM.getPosition().getLatitude() - marker2OSM.getPosition().getLatitude()) / (marker2OSM.getPosition().getLongitude() - marker1OSM.getPosition().getLongitude())));

                    if (distanceMarkerOSM == null) {
                        MarkerOptions marker = new MarkerOptions()
                                .position(center)
                                .anchor(0.5f, 0.7f)
                                .rotation(angle)
                                .flat(true)
                                .zIndex(10000); // Higher zIndex value draws the marker on top of the other
                        distanceMarkerOSM = new TrackMarker(osmMap, marker, new BitmapDrawable(getResources(), bitmap), this);
                        // Inserting at index 0 puts the overlay first in osmdroid's draw order,
                        // which draws it beneath overlays added later.
                        osmMap.getOverlays().add(0, distanceMarkerOSM);
                    } else {
                        distanceMarkerOSM.setIcon(new BitmapDrawable(getResources(), bitmap));
                        distanceMarkerOSM.setPosition(new GeoCoordinate(center.latitude, center.longitude));
                        distanceMarkerOSM.setRotation(angle);
                    }
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(true);
                        distanceMarkerOSM.setTag(null);
                    }
                    List<GeoCoordinate> points = new ArrayList<>();
                    // add the latlngs in the same order as displayed on the polyline
                    try {
                        points.add(marker1OSM.getPosition());
                        points.add(new GeoCoordinate(center.latitude, center.longitude));
                        points.add(marker2OSM.getPosition());
                        if (distanceLineOSM == null) {
                            distanceLineOSM = new TrackPolyline(osmMap);
                            distanceLineOSM.setPoints(points);
                            distanceLineOSM.getOutlinePaint().setStrokeWidth(3);
                            distanceLineOSM.getOutlinePaint().setColor(Color.RED);
                            osmMap.getOverlays().add(0, distanceLineOSM);
                        } else {
                            distanceLineOSM.setPoints(points);
                        }
                        if (distanceLineOSM != null) {
                            distanceLineOSM.setVisible(true);
                        }

                    } catch (Exception ex) {
                        System.err.println(ex.getLocalizedMessage());
                    }
                } else {
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(false);
                    }
                    if (distanceLineOSM != null) {
                        distanceLineOSM.setVisible(false);
                    }
                }

            } else {
                if (distanceMarkerOSM != null) {
                    distanceMarkerOSM.setVisible(false);
                }
                if (distanceLineOSM != null) {
                    distanceLineOSM.setVisible(false);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Applies a map style for map types 7, 6 and 5, and the default style for all other types. It
     * then sets the info-window layout and recolors the on-screen text to suit the map type. The
     * text views and scale bar are recolored even when mMap is null.
     */
    private void UpdateInfoWindowStyle() {
        if (mMap != null) {
            try {
                if (MyPropertiesLib.getInstance().mapType == 7) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_blue));
                } else if (MyPropertiesLib.getInstance().mapType == 6) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
                } else if (MyPropertiesLib.getInstance().mapType == 5) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_bluish));
                } else {
                    mMap.setMapStyle(null);
                }
            } catch (Resources.NotFoundException e) {
                System.err.println(e.getLocalizedMessage());
            }
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(@NonNull Marker marker) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);

                    LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view;
                    // Map types 1, 3, 6 and 7 use the custom_infowindow2 layout, and every other
                    // type uses custom_infowindow.
                    if (MyPropertiesLib.getInstance().mapType == 1 || MyPropertiesLib.getInstance().mapType == 3 || MyPropertiesLib.getInstance().mapType == 6 || MyPropertiesLib.getInstance().mapType == 7) {
                        view = inflater.inflate(R.layout.custom_infowindow2, null);
                    } else {
                        view = inflater.inflate(R.layout.custom_infowindow, null);
                    }

                    TextView title = ((TextView) view.findViewById(R.id.title));
                    title.setText(marker.getTitle());
                    TextView snippet = (view.findViewById(R.id.snippet));
                    snippet.setText(marker.getSnippet());
                    return view;
                }

                @Override
                public View getInfoContents(@NonNull Marker marker) {
                    // getInfoWindow always returns a view, so this method is not used for drawing.
                    return null;
                }
            });
        }

        int textColor = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
        int textShadowColor = Utils.GetShadowTextColor(this, MyPropertiesLib.getInstance().mapType);

        if (statusTextView != null) {
            statusTextView.setTextColor(textColor);
            statusTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (groupTextView != null) {
            groupTextView.setTextColor(textColor);
            groupTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (groupTextViewTitle != null) {
            groupTextViewTitle.setTextColor(textColor);
            groupTextViewTitle.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (speedTextView != null) {
            speedTextView.setTextColor(textColor);
            speedTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (satellitesTextView != null) {
            satellitesTextView.setTextColor(textColor);
            satellitesTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (speedTextViewUnits != null) {
            speedTextViewUnits.setTextColor(textColor);
            speedTextViewUnits.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (mScaleBar != null) {
            mScaleBar.setColor(textColor);
            final int width = getResources().getDisplayMetrics().widthPixels;
            final int height = getResources().getDisplayMetrics().heightPixels;
            // The scale bar is vertical in portrait (width < height).
            mScaleBar.setIsVetical(width < height);
        }
    }

    /**
     * Clears the map first, so calling this again redraws every track instead of drawing
     * duplicates.
     */
    private void UpdateLoadedGPXTracks() {
        ClearTracksDataFromMap();
        for (Map.Entry<String, List<Location>> entry : MyPropertiesLib.getInstance().GPXtracksList.entrySet()) {
            final List<Location> value = entry.getValue();
            // Drops the last extension only, so "ride.gpx" becomes "ride" and "a.b.gpx" becomes
            // "a.b". A name with no dot stays unchanged.
            final String cleanName = entry.getKey().replaceFirst("[.][^.]+$", "");
            DrawGPXTrack(cleanName, value, false);
        }
        // The clear button stays enabled while either the Google or the OSM track collection is
        // non-empty.
        SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);
    }

    /**
     * Re-adds KMZ ground overlays, but only when Google Maps is active.
     */
    private void UpdateLoadedKMZOverlays() {
        if (AppState.getInstance().KMZOverlaysDatas != null) {
            for (int i = 0; i < AppState.getInstance().KMZOverlaysDatas.size(); i++) {
                OverlayData overlayData;
                overlayData = AppState.getInstance().KMZOverlaysDatas.get(i);

                if (overlayData != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    GroundOverlay groundOverlay;
                    // With 4 or more points, point 0 is taken as a corner, with 0→1 as the width
                    // edge and 0→3 as the height edge. The image is placed at the centroid,
                    // rotated by the 0→3 bearing, and drawn fully opaque (transparency 0).
                    if (overlayData.points != null && overlayData.points.size() > 3) {
                        LatLng center = GeoUtils.computeCentroid(overlayData.points);
                        double width = GeoUtils.distance(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(1).latitude, overlayData.points.get(1).longitude);
                        double height = GeoUtils.distance(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(3).latitude, overlayData.points.get(3).longitude);
                        double bearing = GeoUtils.bearing(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(3).latitude, overlayData.points.get(3).longitude);
                        groundOverlay = mMap.addGroundOverlay(
                                new GroundOverlayOptions()
                                        .image(overlayData.image)
                                        .position(center, (float) width, (float) (height))
                                        .bearing((float) bearing)
                                        .transparency(0));
                    } else {
                        groundOverlay = mMap.addGroundOverlay(
                                new GroundOverlayOptions()
                                        .image(overlayData.image)
                                        .positionFromBounds(overlayData.bounds)
                                        .transparency(overlayData.transparency));
                    }
                    // KMZOverlays must have a slot at every index of KMZOverlaysDatas. Slots for
                    // skipped entries keep their previous value.
                    AppState.getInstance().KMZOverlays.set(i, groundOverlay);
                }
            }
        }
    }

    private void UpdateMapPadding() {
        if (mMap != null) {
            final ImageButton settingsBtn = findViewById(R.id.settingsButton);
            SetFocusToSettings();
            // The top padding equals the settings button height, so the map's controls and camera
            // center sit below the button.
            final int topPadding = settingsBtn.getLayoutParams().height;
            mMap.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Moves the info-window anchor around a circle of radius 0.3 centered at (0.5, 0.5), turning
     * opposite to the marker's rotation. At rotation 0 the anchor is (0.5, 0.2). At rotation 90 it
     * is (0.2, 0.5). Untagged markers are left alone.
     */
    private void UpdateMarkerInfoWindowAnchorOSM(TrackMarker marker) {
        if (marker == null || marker.getTag() == null) {
            return;
        }

        float rotation = -marker.getRotation() + 0f;
        double rotationRad = rotation * Math.PI / 180.0;
        double pointX = 0.5;
        double pointY = -0.5;
        double radius = 0.3;
        pointX = pointX + (radius * Math.sin(rotationRad));
        pointY = -(pointY + (radius * Math.cos(rotationRad)));
        marker.setInfoWindowAnchor((float) pointX, (float) pointY);
    }

    private void UpdateNotificationBeacon() {
        if (MyPropertiesLib.getInstance().isBeaconOn) {
            ShowNotificationBeacon();
        } else {
            HideNotificationBeacon();
        }
    }
    /**
     * The record notification is shown exactly while a GPX file path is set.
     */
    private void UpdateNotificationRecord() {
        if (MyPropertiesLib.getInstance().gpxFilePath != null) {
            ShowNotificationRecord();
        } else {
            HideNotificationRecord();
        }
    }

    /**
     * Refreshes the record notification text only while the screen is off, a builder exists and
     * the recording text is non-empty.
     */
    private void UpdateNotificationRecordText() {
        if(AppState.getInstance().mBuilder == null || MyPropertiesLib.getInstance().recordingStr == null || MyPropertiesLib.getInstance().recordingStr.isEmpty() || MyPropertiesLib.getInstance().isScreenOn) {
            return;
        }
        try {
            String notificationText = MyPropertiesLib.getInstance().recordingStr;
            // Removes the "recording" label, all spaces and line breaks, which leaves only the
            // compact recording figures.
            notificationText = notificationText.replace(getString(R.string.recording), "");
            notificationText = notificationText.replaceAll(" ", "");
            notificationText = notificationText.replaceAll(System.lineSeparator(), "");
            // From Android O on, beacon sharing is appended when recording is also active, and
            // otherwise replaces the text.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().gpxFilePath != null) {
                    notificationText += System.lineSeparator() + getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                } else if (MyPropertiesLib.getInstance().isBeaconOn) {
                    notificationText = getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                }
            }
            AppState.getInstance().mBuilder.setStyle(new NotificationCompat.c_2().h(notificationText));
            AppState.getInstance().mBuilder.i(notificationText);
            AppState.getInstance().mBuilder.r(true);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_RECORD_ID, AppState.getInstance().mBuilder.b());
            }
        }catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

}
