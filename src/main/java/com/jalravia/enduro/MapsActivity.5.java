package com.jalravia.enduro;
import android.content.Context;
import android.location.Location;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.wearable.DataClient;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.OutOfScreenMarkersView;
import com.jalravia.enduro.lib.Utils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener
{

    private final Map<String, Marker> markersMap;
    private final Map<String, TrackMarker> markersMapOSM;
    private MapView osmMap;
    private GoogleMap mMap;
    private float displayDensity;
    private OutOfScreenMarkersView acv;
    private boolean drawingOutOfScreenMarkers;
    private long lastInteractTime;
    private final Map<String, Integer> markersColorsMap;
    private TrackMarker selfMarkerOSM;
    private Marker selfMarker;
    private Context appContext;
    private final DateFormat displdf;
    private boolean isGPXFromGroup;
    private long minutesToShow;

    /**
     * Draws one GPX track on whichever map is active, with start and finish markers, a wide track
     * line and thin lines over falling stretches, and builds the finish snippet with its stats. An
     * empty list only shows a toast. lastSelected opens the finish info window, fills the track
     * panel and fits the camera to the track.
     */
    private void DrawGPXTrack(final String GPXTitle, final List<Location> gpxList, boolean lastSelected) {
        try {

            if (gpxList.size() == 0) {
                ShowToast("Empty GPX file!");
                return;
            }
            List<PolylineOptions> grayPolylinesToAdd = new ArrayList<>();
            List<TrackPolyline> grayPolylinesToAddOSM = new ArrayList<>();

            PolylineOptions polylineOptions = null;
            PolylineOptions polylineOptionsDH = new PolylineOptions();

            TrackPolyline polylineOptionsOSM = null;
            TrackPolyline polylineOptionsDHOSM = null;

            LatLng oldpos = null;
            double maxAlt = 0, minAlt = Double.MAX_VALUE;
            long start_t = 0, fin_t = 0, move_t = 0, moveInside_t = 0;
            float dist = 0, distDH = 0, maxSpeed = 0, avSpeed = 0;

            int trackColor = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrack2);
            int trackColorDH = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrackDH2);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            // Read by the same index as gpxList, so this list needs at least one entry per point.
            // Downhill is judged on these values, not on raw altitudes.
            List<Double> filteredAlts = Utils.GetFilteredAlt(gpxList);
            // Starting at 0 means the first pair of points is never treated as downhill.
            Double oldAlt = 0.0;
            for (int i = 0; i < gpxList.size(); i++) {
                Location nextPnt = gpxList.get(i);

                Double nextFilteredAlt = filteredAlts.get(i);

                // An altitude of exactly 0 counts as missing and is kept out of the min and max.
                if (nextPnt.getAltitude() != 0) {
                    minAlt = Math.min(minAlt, nextPnt.getAltitude());
                    maxAlt = Math.max(maxAlt, nextPnt.getAltitude());
                }

                // Running sum of speeds. Divided by the point count only at the finish.
                avSpeed += nextPnt.getSpeed();
                maxSpeed = Math.max(maxSpeed, nextPnt.getSpeed());

                LatLng pos = new LatLng(nextPnt.getLatitude(), nextPnt.getLongitude());

                // Time spent in motion
                if (nextPnt.getTime() != 0) {
                    if (nextPnt.getSpeed() > 0) {
                        if (move_t > 0)
                            moveInside_t += nextPnt.getTime() - move_t;
                        move_t = nextPnt.getTime();
                    } else {
                        if (move_t > 0)
                            moveInside_t += nextPnt.getTime() - move_t;
                        move_t = 0;
                    }
                }

                // The first point also becomes the finish when the list has one point, so both
                // markers are drawn then.
                if (i == 0) {

                    String markerName = "";
                    // start_t stays 0 when the first point has no time, and that later suppresses
                    // the duration lines.
                    if (nextPnt.getTime() != 0) {
                        markerName += displdf.format(new Date(nextPnt.getTime()));
                        markerName += System.lineSeparator();
                        start_t = nextPnt.getTime();
                    }

                    String altLabel = Utils.getEmojiByUnicode(0x1f5fb).trim();
                    if (altLabel.isEmpty())
                        altLabel = getResources().getString(R.string.altitude);
                    markerName += altLabel;

                    markerName += Utils.altitudeText(nextPnt.getAltitude(), MyPropertiesLib.getInstance().units == 1, this);

                    // Start marker draw
                    MarkerOptions startMarkerOpt = new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_startpath))
                            .anchor(0.5f, 0.5f)
                            .snippet(markerName)
                            .title(getResources().getString(R.string.start))
                            .zIndex(minutesToShow + 2);

                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                        Marker tsm = mMap.addMarker(startMarkerOpt);
                        // The tag carries the point list, so a tapped marker can lead back to its
                        // track.
                        if (tsm != null)
                            tsm.setTag(gpxList);
                        MyPropertiesLib.getInstance().GPXtracksStartPoints.add(tsm);
                    }
                    if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                        TrackMarker tsm = new TrackMarker(osmMap, startMarkerOpt, ResourcesCompat.getDrawable(appContext.getResources(), R.mipmap.ic_startpath, null), this);
                        tsm.setTag(gpxList);
                        // Index 0 puts it at the bottom of the osmdroid overlay list. Later
                        // inserts at 0 and 1 push it up, so the markers end up drawn above the
                        // track lines.
                        osmMap.getOverlays().add(0, tsm);
                        AppState.getInstance().GPXtracksStartPointsOSM.add(tsm);
                    }

                    // Track draw
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions();
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.endCap(new RoundCap());
                        polylineOptions.startCap(new RoundCap());
                    }
                    polylineOptions.geodesic(true);
                    polylineOptions.add(pos);
                    polylineOptions.width(8);
                    polylineOptions.color(trackColor);
                    if (polylineOptionsOSM == null && osmMap != null)
                        polylineOptionsOSM = new TrackPolyline(osmMap);
                    if (polylineOptionsOSM != null) {
                        {
                            polylineOptionsOSM.setGeodesic(true);
                            polylineOptionsOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                            polylineOptionsOSM.getOutlinePaint().setStrokeWidth(8);
                            polylineOptionsOSM.getOutlinePaint().setColor(trackColor);
                        }
                    }
                }

                // Only true for the first point, so no segment or distance is added for it.
                if (oldpos == null) {
                    oldpos = pos;
                } else {

                    // Both filtered altitudes must be non-zero and falling. Zero is treated as no
                    // data, the same as for min and max.
                    if (nextFilteredAlt != 0 && oldAlt != 0 && nextFilteredAlt < oldAlt) {

                        // Draw downhill
                        if (polylineOptionsDH == null) {
                            polylineOptionsDH = new PolylineOptions();
                            polylineOptionsDH.jointType(JointType.ROUND);
                            polylineOptionsDH.endCap(new RoundCap());
                            polylineOptionsDH.startCap(new RoundCap());
                            // Starting a new downhill line at the previous point joins it to the
                            // segment that just began falling.
                            polylineOptionsDH.add(oldpos);
                        }
                        polylineOptionsDH.geodesic(true);
                        polylineOptionsDH.add(pos);
                        polylineOptionsDH.width(3);
                        polylineOptionsDH.color(trackColorDH);
                        if (polylineOptionsDHOSM == null && osmMap != null) {
                            polylineOptionsDHOSM = new TrackPolyline(osmMap);
                        }
                        if (polylineOptionsDHOSM != null) {
                            polylineOptionsDHOSM.setGeodesic(true);
                            polylineOptionsDHOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                            polylineOptionsDHOSM.getOutlinePaint().setStrokeWidth(3);
                            polylineOptionsDHOSM.getOutlinePaint().setColor(trackColorDH);
                        }

                        // Raw point-to-point distance in metres, summed only over falling
                        // segments.
                        distDH += gpxList.get(i - 1).distanceTo(nextPnt);
                    } else {
                        // Save downhill draw
                        if (polylineOptionsDH != null) {
                            grayPolylinesToAdd.add(polylineOptionsDH);
                            polylineOptionsDH = null;
                        }
                        if (polylineOptionsDHOSM != null) {
                            grayPolylinesToAddOSM.add(polylineOptionsDHOSM);
                            polylineOptionsDHOSM = null;
                        }
                    }

                    // Draw track
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions();
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.endCap(new RoundCap());
                        polylineOptions.startCap(new RoundCap());
                        polylineOptions.add(oldpos);
                        polylineOptions.width(8);
                        polylineOptions.color(trackColor);
                    }
                    polylineOptions.geodesic(true);
                    polylineOptions.add(pos);
                    polylineOptions.width(8);
                    polylineOptions.color(trackColor);
                    if (polylineOptionsOSM == null && osmMap != null) {
                        polylineOptionsOSM = new TrackPolyline(osmMap);
                    }
                    if (polylineOptionsOSM != null) {
                        polylineOptionsOSM.setGeodesic(true);
                        polylineOptionsOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                        polylineOptionsOSM.getOutlinePaint().setStrokeWidth(8);
                        polylineOptionsOSM.getOutlinePaint().setColor(trackColor);
                    }

                    // Total distance in metres over every consecutive pair of points.
                    dist += gpxList.get(i - 1).distanceTo(nextPnt);
                }

                if (i == gpxList.size() - 1) { // End marker draw

                    String markerName = "";
                    if (nextPnt.getTime() != 0) {
                        markerName += displdf.format(new Date(nextPnt.getTime()));
                        markerName += System.lineSeparator();
                    }

                    // The durations need time on both the first and the last point. fin_t is in
                    // milliseconds.
                    if (nextPnt.getTime() != 0 && start_t != 0) {
                        fin_t = nextPnt.getTime() - start_t;

                        markerName += Utils.GetTimeCaption(appContext)
                                + " " + Utils.GetDuration((fin_t), this);
                        markerName += System.lineSeparator();

                        String inM = Utils.getEmojiByUnicode(0x1f3c3).trim();
                        if (inM.isEmpty())
                            inM = Utils.GetTimeCaption(appContext)
                                    + " " + getResources().getString(R.string.in_move);
                        else
                            inM = Utils.GetTimeCaption(appContext) + inM;
                        markerName += inM
                                + " " + Utils.GetDuration((moveInside_t), this);
                        markerName += System.lineSeparator();
                    }

                    markerName += Utils.GetDistanceCaption(appContext)
                            + " " + Utils.distanceText(dist, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += System.lineSeparator();
                    String distDh = Utils.GetDistanceDHCaption(appContext)
                            + " " + Utils.distanceText(distDH, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += distDh;
                    markerName += System.lineSeparator();

                    String mSpeed = Utils.speedText(maxSpeed, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += Utils.GetSpeedMaxCaption(appContext)
                            + " " + mSpeed;
                    markerName += System.lineSeparator();

                    // Without a duration this stays the mean of recorded speeds. With one, it
                    // becomes distance over elapsed seconds: 12000 m over 3600000 ms gives 3.33
                    // m/s.
                    avSpeed /= gpxList.size();
                    if (fin_t > 0)
                        avSpeed = dist / ((float) (fin_t) / 1000f);
                    String aSpeed = Utils.speedText(avSpeed, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += Utils.GetSpeedAvCaption(appContext)
                            + " " + aSpeed;
                    markerName += System.lineSeparator();

                    String altLabel = Utils.getEmojiByUnicode(0x1f5fb).trim();
                    if (altLabel.isEmpty())
                        altLabel = getResources().getString(R.string.altitudeLong);
                    markerName += altLabel;

                    markerName += Utils.altitudeText(nextPnt.getAltitude(), MyPropertiesLib.getInstance().units == 1, this);
                    markerName += System.lineSeparator();

                    // No non-zero altitude was seen, so the sentinel is reset to 0 and the
                    // reported difference is 0.
                    if (minAlt == Double.MAX_VALUE)
                        minAlt = 0;
                    String altDiff = Utils.altitudeText(Math.abs(maxAlt - minAlt), MyPropertiesLib.getInstance().units == 1, this);

                    markerName += Utils.GetAltDiffCaption(appContext) + " " + altDiff;

                    String name = getResources().getString(R.string.finish);
                    if (!GPXTitle.isEmpty()) {
                        // Titles over 25 characters break after the 20th. A 30-character title
                        // shows as 20 + line break + 10. Titles of 21 to 25 characters stay on one
                        // line.
                        if (GPXTitle.length() > 25) {
                            name = GPXTitle.substring(0, 20) + "\n" + GPXTitle.substring(20);
                        } else
                            name = GPXTitle;
                    }
                    // Finish marker draw
                    MarkerOptions finishMarkerOpt = new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_endpath))
                            .anchor(0.2f, 0.9f)
                            .title(name)
                            .snippet(markerName)
                            .zIndex(minutesToShow + 2);

                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                        Marker tsm = mMap.addMarker(finishMarkerOpt);
                        if (tsm != null)
                            tsm.setTag(gpxList);
                        MyPropertiesLib.getInstance().GPXtracksEndPoints.add(tsm);

                        if (lastSelected && tsm != null) {
                            tsm.showInfoWindow();
                            AppState.getInstance().isTrackMarkerSelected = true;
                            SetSeekBarTrackData(gpxList);
                            FillTrackParameterValues(tsm.getTitle(), tsm.getSnippet());
                            if (tsm.getTitle() != null)
                                DrawSpeedGraph(tsm.getTitle().replace("\n", ""));
                            UpdateShareTrackButtonState();
                        }
                    }
                    if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                        TrackMarker tsm = new TrackMarker(osmMap, finishMarkerOpt, ResourcesCompat.getDrawable(appContext.getResources(), R.mipmap.ic_endpath, null), this);
                        tsm.setTag(gpxList);
                        osmMap.getOverlays().add(0, tsm);
                        AppState.getInstance().GPXtracksEndPointsOSM.add(tsm);
                        if (lastSelected) {
                            tsm.showInfoWindow();
                            AppState.getInstance().isTrackMarkerSelectedOSM = true;
                            SetSeekBarTrackData(gpxList);
                            FillTrackParameterValues(tsm.getTitle(), tsm.getSnippet());
                            if (tsm.getTitle() != null)
                                DrawSpeedGraph(tsm.getTitle().replace("\n", ""));
                            UpdateShareTrackButtonState();
                        }
                    }
                }

                oldpos = pos;
                boundsBuilder.include(pos);

                oldAlt = nextFilteredAlt;
            }

            // Add converted GPX path to main path
            if (MyPropertiesLib.getInstance().IsGoogleMaps() && polylineOptions != null && mMap != null) {
                Polyline tmpp = mMap.addPolyline(polylineOptions);
                // The tag records isGPXFromGroup for each added line.
                tmpp.setTag(isGPXFromGroup);
                MyPropertiesLib.getInstance().GPXtracks.add(tmpp);
            }

            if (MyPropertiesLib.getInstance().IsOSM() && polylineOptionsOSM != null && osmMap != null) {
                // Inserted at 0 below everything, including this track's markers.
                osmMap.getOverlays().add(0, polylineOptionsOSM);
                polylineOptionsOSM.setTag(isGPXFromGroup);
                AppState.getInstance().GPXtracksOSM.add(polylineOptionsOSM);
            }

            // Add downhill segments
            if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                for (int i = 0; i < grayPolylinesToAdd.size(); i++) {
                    Polyline tmpp = mMap.addPolyline(grayPolylinesToAdd.get(i));
                    tmpp.setTag(isGPXFromGroup);
                    MyPropertiesLib.getInstance().GPXtracks.add(tmpp);
                }
                grayPolylinesToAdd.clear();
            }
            if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                for (int i = 0; i < grayPolylinesToAddOSM.size(); i++) {
                    // Index 1 puts each downhill line right above the main track at 0. The thin
                    // line is then drawn over the wide one and under the markers.
                    osmMap.getOverlays().add(1, grayPolylinesToAddOSM.get(i));
                    grayPolylinesToAddOSM.get(i).setTag(isGPXFromGroup);
                    AppState.getInstance().GPXtracksOSM.add(grayPolylinesToAddOSM.get(i));
                }
                grayPolylinesToAddOSM.clear();
            }

            if (lastSelected) {
                // The list is non-empty here, so the builder has at least one point.
                // LatLngBounds.Builder.build throws when none were included.
                MoveCamera(boundsBuilder.build(), 0.35f);
                // Set 5000 ms ahead of now, not to now.
                lastInteractTime = System.currentTimeMillis() + 5000;
            }
        }
        catch (Exception er) {
            ShowToast(er.getLocalizedMessage());
        }
    }

    /**
     * Fills the out-of-screen view with a direction, distance, alpha and colour for every marker
     * outside the visible region. The own position is filled too when it is off screen. Then it
     * asks the view to redraw.
     */
    private void DrawOutOfScreenMarkers() {

        // drawingOutOfScreenMarkers keeps calls from overlapping. It is cleared after the work,
        // including after a caught exception.
        if (acv != null && !drawingOutOfScreenMarkers) {
            drawingOutOfScreenMarkers = true;
            try {
                if (acv.drawing)
                    return;

                // All lists are cleared on each pass, so only markers still off screen get drawn.
                acv.isAmbient = false;
                acv.anglesToDraw.clear();
                acv.alphasToDraw.clear();
                acv.colorsToDraw.clear();
                acv.distancesToDraw.clear();
                acv.isScreenRound = getResources().getConfiguration().isScreenRound();
                acv.isOSM = !MyPropertiesLib.getInstance().IsGoogleMaps();
                acv.displayDensity = displayDensity;
                // NaN stays unless the own marker is found off screen below.
                acv.selfAngle = Double.NaN;
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    LatLngBounds vr = mMap.getProjection().getVisibleRegion().latLngBounds;
                    LatLng mapCenter = mMap.getCameraPosition().target;
                    if (selfMarker != null && !vr.contains(selfMarker.getPosition())) {
                        Location mapCenterL = new Location("");
                        mapCenterL.setLatitude(mapCenter.latitude);
                        mapCenterL.setLongitude(mapCenter.longitude);
                        Location markerCenterL = new Location("");
                        markerCenterL.setLatitude(selfMarker.getPosition().latitude);
                        markerCenterL.setLongitude(selfMarker.getPosition().longitude);
                        double a1 = mapCenterL.bearingTo(markerCenterL);
                        // bearingTo gives -180 to 180. The reverse bearing is about a1 ± 180, and
                        // adding 180 with the sign of a1 brings it near a1. For example, a1 = 90
                        // and reverse = -88 give a2 = 92, so f = 91, the mean of the bearings at
                        // both ends of the path.
                        double a2 = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(a1));
                        double f = (a1 + a2) / 2.0;
                        // Subtracting the camera bearing turns the compass direction into one
                        // relative to the rotated map.
                        acv.selfAngle = f - mMap.getCameraPosition().bearing;
                        acv.selfDistanceToDraw = mapCenterL.distanceTo(markerCenterL);
                    }
                    for (int i = 0; i < markersMap.size(); i++) {
                        // Keys and values are paired by array index, so the map must not change
                        // between these two calls.
                        Marker m = (Marker) markersMap.values().toArray()[i];
                        String visId = (String) markersMap.keySet().toArray()[i];
                        if (!vr.contains(m.getPosition())) {

                            Location mapCenterL = new Location("");
                            mapCenterL.setLatitude(mapCenter.latitude);
                            mapCenterL.setLongitude(mapCenter.longitude);
                            Location markerCenterL = new Location("");
                            markerCenterL.setLatitude(m.getPosition().latitude);
                            markerCenterL.setLongitude(m.getPosition().longitude);
                            double a1 = mapCenterL.bearingTo(markerCenterL);
                            double a2 = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(a1));
                            double f = (a1 + a2) / 2.0;

                            acv.anglesToDraw.add(f - mMap.getCameraPosition().bearing);
                            acv.distancesToDraw.add(mapCenterL.distanceTo(markerCenterL));
                            // Maps alpha 0..1 to 0..255. 255.999 lets 1.0 truncate to 255 and
                            // never reach 256, and 0.5 gives 127.
                            acv.alphasToDraw.add((int) (m.getAlpha() * 255.999));
                            // 1 is the colour used when the marker has no stored colour.
                            int color = 1;
                            if (markersColorsMap.containsKey(visId))
                                color = Utils.getSecondDozen(markersColorsMap.get(visId));
                            acv.colorsToDraw.add(color);
                        }
                    }
                } else {
                    LatLng min = new LatLng(osmMap.getProjection_2().J().getLatitude(), osmMap.getProjection_2().J().getLongitude());
                    LatLng max = new LatLng(osmMap.getProjection_2().B().getLatitude(), osmMap.getProjection_2().B().getLongitude());
                    // LatLngBounds rejects a southern latitude above the northern one, so corners
                    // that fail this check skip the OSM pass.
                    if (min.latitude < max.latitude) {
                        LatLngBounds vr = new LatLngBounds(min, max);
                        LatLng mapCenter = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
                        if (selfMarkerOSM != null && !vr.contains(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()))) {
                            Location mapCenterL = new Location("");
                            mapCenterL.setLatitude(mapCenter.latitude);
                            mapCenterL.setLongitude(mapCenter.longitude);
                            Location markerCenterL = new Location("");
                            markerCenterL.setLatitude(selfMarkerOSM.getPosition().getLatitude());
                            markerCenterL.setLongitude(selfMarkerOSM.getPosition().getLongitude());
                            double a1 = mapCenterL.bearingTo(markerCenterL);
                            double a2 = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(a1));
                            double f = (a1 + a2) / 2.0;
                            acv.selfAngle = f - mMap.getCameraPosition().bearing;
                            acv.selfDistanceToDraw = mapCenterL.distanceTo(markerCenterL);
                        }
                        for (int i = 0; i < markersMapOSM.size(); i++) {
                            TrackMarker m = (TrackMarker) markersMapOSM.values().toArray()[i];
                            String visId = (String) markersMapOSM.keySet().toArray()[i];
                            if (!vr.contains(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()))) {
                                Location mapCenterL = new Location("");
                                mapCenterL.setLatitude(mapCenter.latitude);
                                mapCenterL.setLongitude(mapCenter.longitude);
                                Location markerCenterL = new Location("");
                                markerCenterL.setLatitude(m.getPosition().getLatitude());
                                markerCenterL.setLongitude(m.getPosition().getLongitude());
                                double a1 = mapCenterL.bearingTo(markerCenterL);
                                double a2 = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(a1));
                                double f = (a1 + a2) / 2.0;
                                // osmdroid orientation is added here, while the camera bearing is
                                // subtracted on the Google path.
                                acv.anglesToDraw.add(f + osmMap.getMapOrientation());
                                acv.distancesToDraw.add(mapCenterL.distanceTo(markerCenterL));
                                acv.alphasToDraw.add((int) (m.getAlpha() * 255.999));
                                int color = 1;
                                if (markersColorsMap.containsKey(visId))
                                    color = Utils.getSecondDozen(markersColorsMap.get(visId));
                                acv.colorsToDraw.add(color);
                            }
                        }
                    }
                }
                acv.postInvalidate();
            } catch (Exception ignored) {
            }
            drawingOutOfScreenMarkers = false;
        }
    }
}
