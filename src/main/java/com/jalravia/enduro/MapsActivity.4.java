package com.jalravia.enduro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jalravia.enduro.lib.AzimuthSensor;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * Shows the tracked devices on either a Google map or an osmdroid map; each device ID keys its own
 * marker and accuracy circle.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener {

    // #region Private variables
    private GoogleMap mMap;
    private org.osmdroid.views.MapView osmMap;
    private String CurrentDeviceID;
    private final Map<String, Marker> markersMap;
    private final Map<String, Circle> accuracyCircles;
    private final Map<String, TrackPolyline> accuracyCirclesOSM;
    private TrackMarker selfMarkerOSM;
    private final Map<String, TrackMarker> markersMapOSM;
    private Marker selfMarker;
    /**
     * Used as a set of device IDs whose accuracy animation is running (key and value are the same
     * ID); while an ID is present, no new animation starts for it.
     */
    private final Map<String, String> animationCirclesRes;
    private AzimuthSensor azimuthSensor;
    private Activity activity;
    private Context appContext;

    // #endregion

    private void DeleteTrackFromStorage(final String TrackName, final boolean DoExit) {
        final String gr = Utils.GetFirstGroup();
        final StorageReference fsTracksRef = FirebaseStorage.getInstance().getReference().child("Tracks/" + gr);
        Uri file;
        StorageReference fileRef;
        File convFile = new File(TrackName);
        file = Uri.fromFile(convFile);
        fileRef = fsTracksRef.child(file.getLastPathSegment());

        final BSProgressDialog pd = Utils.ShowProgressDiallog(appContext, "", getResources().getString(R.string.pleaseWait));
        final String fName = file.getLastPathSegment();
        // DoExit is acted on only through the success path; on failure only the progress dialog is
        // closed.
        fileRef.delete().addOnSuccessListener(aVoid -> {
            // File deleted successfully
            onTrackFileDeleted(pd, fName, DoExit, aVoid);
        }).addOnFailureListener(exception -> {
            // Uh-oh, an error occurred!
            Utils.HideProgressDiallog(pd);
        });
    }

    /**
     * Runs only for non-public groups that have viewer references, and removes this device's entry
     * under each of them.
     */
    private void DeleteViewer() {
        if (
                !(Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) &&
                        !(MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty())) {

            Lits();

            // The try wraps the whole loop, so the first failing reference ends the loop and later
            // references keep their entry.
            try {
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                    DatabaseReference value = entry.getValue();
                    value.child(CurrentDeviceID).removeValue();
                }

            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * The last location is written with the final flag set before the listeners and database
     * references are torn down below.
     */
    private void DoExit() {
        if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().lastLatLng != null) {
            // save last location
            SaveLocationToFirebase(
                    MyPropertiesLib.getInstance().lastLatLng.latitude,
                    MyPropertiesLib.getInstance().lastLatLng.longitude,
                    MyPropertiesLib.getInstance().selfSpeed,
                    MyPropertiesLib.getInstance().selfRotation,
                    Utils.GetCurrentUTCTime(),
                    Math.round(MyPropertiesLib.getInstance().selfAccuracy),
                    MyPropertiesLib.getInstance().selfAltitude,
                    MyPropertiesLib.getInstance().batteryLevel,
                    true);
        }
        final SharedPreferences startPref = getSharedPreferences("startInfo", MODE_PRIVATE);
        final SharedPreferences.Editor ed = startPref.edit();
        ed.putBoolean("started", false);
        // commit() writes synchronously, so "started" is false on disk before the rest of shutdown
        // runs.
        ed.commit();

        setSharedPreferenceStringList(getApplicationContext(),
                "GItem", AutoCompletePreference.GROUPS);

        setSharedPreferenceStringList(getApplicationContext(),
                "PGItem", AutoCompletePreference.PUBLICGROUPS);

        HideNotificationBeacon();
        HideNotificationRecord();
        // Runs before DoWithMapKill, which calls KillDBReference, so the viewer references are
        // still in use at this point.
        DeleteViewer();
        DoWithMapKill();
        StopAppAliveService();
        ClearGPXTrackToWear();

        Utils.ReadSharedPreferencesAndSendToWear(this);

        Utils.ClearCachDir(appContext);
    }

    private void DoWithMapKill() {
        ClearLineBetweenMarkers();

        KillDBReference();

        // removeUpdates needs both the manager and the listener; if either was never set, there is
        // nothing to remove.
        if (
                !(AppState.getInstance().locationManager == null) &&
                        !(AppState.getInstance().locationListener == null)) {
            // remove listener
            AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
        }

        if (!(azimuthSensor == null)) {
            azimuthSensor.UnregisterListener();
        }
    }

    //ValueAnimator to animate accuracy on the map
    private void DrawAnimatedCircle(String DeviceName) {
        if ((!(mMap == null)) && (MyPropertiesLib.getInstance().isScreenOn) &&
                (markersMap.containsKey(DeviceName) || CurrentDeviceID.equalsIgnoreCase(DeviceName)) &&
                (!animationCirclesRes.containsKey(DeviceName))) {
            final Marker _selfMarker = CurrentDeviceID.equalsIgnoreCase(DeviceName) ? selfMarker : markersMap.get(DeviceName);
            if (_selfMarker == null) {
                return;
            }

            // The device ID is passed as the animator's property name; the listeners read it back
            // through getPropertyName() to tell which device the animation belongs to. The value
            // runs from 4 to 14 over 500 ms.
            ObjectAnimator animator =
                    ObjectAnimator.ofInt(_selfMarker.getPosition(), DeviceName, 4, 14);
            animator.setDuration(500);
            animator.addUpdateListener(this::onCircleAnimationUpdate);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    animationCirclesRes.put(pn, pn);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    // Alpha 0 makes the outline fully transparent, hiding it once the animation
                    // ends.
                    int color = Color.argb(0, 255, 0, 0);
                    if (accuracyCircles.containsKey(pn)) {
                        Circle circle = accuracyCircles.get(pn);
                        if (circle != null) {
                            circle.setStrokeColor(color);
                        }

                        // The ID is released only when the device has a circle; otherwise it stays
                        // in the set.
                        animationCirclesRes.remove(pn);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    private void DrawAnimatedCircleOSM(String DeviceName) {
        if ((!(osmMap == null)) && (MyPropertiesLib.getInstance().isScreenOn) &&
                (markersMapOSM.containsKey(DeviceName) || CurrentDeviceID.equalsIgnoreCase(DeviceName)) &&
                (!animationCirclesRes.containsKey(DeviceName))) {
            org.osmdroid.views.overlay.Marker _selfMarker =
                    CurrentDeviceID.equalsIgnoreCase(DeviceName) ? selfMarkerOSM : markersMapOSM.get(DeviceName);
            if (_selfMarker == null) {
                return;
            }

            // The osmdroid position is wrapped in a LatLng only to give the animator a target; the
            // property name again carries the device ID.
            ObjectAnimator animator =
                    ObjectAnimator.ofInt(
                            new LatLng(_selfMarker.getPosition().getLatitude(), _selfMarker.getPosition().getLongitude()),
                            DeviceName, 4, 14);
            animator.setDuration(500);
            animator.addUpdateListener(this::onOsmCircleAnimationUpdate);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    animationCirclesRes.put(pn, pn);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    int color = Color.argb(0, 255, 0, 0);
                    if (accuracyCirclesOSM.containsKey(pn)) {
                        TrackPolyline circle = accuracyCirclesOSM.get(pn);
                        if (circle != null) {
                            circle.getOutlinePaint().setColor(color);
                        }

                        animationCirclesRes.remove(pn);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    private void DrawCircle(String DeviceName, LatLng location, float Accuracy) {
        final GoogleMap m = mMap;
        if (m == null) {
            return;
        }

        try {

            // The radius is capped at 1000 m, so one very poor fix cannot cover the whole map.
            if (Accuracy > 1000)
                Accuracy = 1000;

            // The circle is created once per device and then moved and resized in place.
            if (!(accuracyCircles.containsKey(DeviceName))) {
                CircleOptions circleOptions = new CircleOptions();
                // ARGB values: blue, with fill alpha 0x10 and a stronger stroke alpha of 0x40.
                circleOptions.fillColor(0x100000FF);
                circleOptions.strokeColor(0x400000FF);
                circleOptions.strokeWidth(4);
                circleOptions.center(location);
                circleOptions.radius(Accuracy);
                Circle circle = mMap.addCircle(circleOptions);
                accuracyCircles.put(DeviceName, circle);
            } else {
                Circle c = accuracyCircles.get(DeviceName);
                if (c != null) {
                    c.setCenter(location);
                    c.setRadius(Accuracy);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void DrawCircleOSM(String DeviceName, LatLng location, float Accuracy) {
        final org.osmdroid.views.MapView m = osmMap;
        if (m == null) {
            return;
        }

        try {

            if (Accuracy > 1000)
                Accuracy = 1000;

            if (!(accuracyCirclesOSM.containsKey(DeviceName))) {
                TrackPolyline cp = new TrackPolyline(osmMap);
                cp.setPoints(Polygon.pointsAsCircle(new GeoPoint(location.latitude, location.longitude), Accuracy));
                cp.getOutlinePaint().setColor(0x400000FF);
                cp.getOutlinePaint().setStrokeWidth(4);
                // The tag stores the capped radius, because the overlay itself keeps only the
                // computed outline points.
                cp.setTag(Accuracy);
                // Index 0 places the circle under every other overlay, so markers stay on top.
                osmMap.getOverlays().add(0, cp);
                accuracyCirclesOSM.put(DeviceName, cp);
            } else {
                TrackPolyline c = accuracyCirclesOSM.get(DeviceName);
                if (c != null) {
                    c.setPoints(Polygon.pointsAsCircle(new GeoPoint(location.latitude, location.longitude), Accuracy));
                    c.setTag(Accuracy);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Adds one point to the recorded track; the first point creates the line, later points are
     * appended.
     */
    private void DrawGPXPath(LatLng location) {
        try {
            int mapColor = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrack2);
            if (MyPropertiesLib.getInstance().GPXpath == null) {
                PolylineOptions po = new PolylineOptions();
                po.jointType(JointType.ROUND);
                po.endCap(new RoundCap());
                po.startCap(new RoundCap());
                po.add(location);
                po.width(8);
                po.color(mapColor);
                po.geodesic(true);
                MyPropertiesLib.getInstance().GPXpath = mMap.addPolyline(po);
            } else {
                Polyline p = MyPropertiesLib.getInstance().GPXpath;
                if (p != null) {
                    // The points are read, extended and written back with setPoints, because a
                    // Polyline has no call that adds a single point.
                    List<LatLng> points = p.getPoints();
                    points.add(location);
                    MyPropertiesLib.getInstance().GPXpath.setPoints(points);
                }
            }

            if (MyPropertiesLib.getInstance().IsOSM() && !(osmMap == null)) {
                if (AppState.getInstance().GPXpathOSM == null) {
                    TrackPolyline po = new TrackPolyline(osmMap);
                    po.addPoint(new GeoPoint(location.latitude, location.longitude));
                    po.getOutlinePaint().setStrokeWidth(8);
                    po.getOutlinePaint().setColor(mapColor);
                    po.setGeodesic(true);

                    // Index 0 keeps the track under the markers and accuracy circles.
                    osmMap.getOverlays().add(0, po);
                    AppState.getInstance().GPXpathOSM = po;
                } else {
                    org.osmdroid.views.overlay.k_2 p = AppState.getInstance().GPXpathOSM;
                    // The points are copied into a new list before the new one is added, and the
                    // whole list is then set again.
                    List<GeoPoint> p2 = new ArrayList<>(p.getActualPoints());
                    p2.add(new GeoPoint(location.latitude, location.longitude));

                    p.setPoints(p2);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

}
