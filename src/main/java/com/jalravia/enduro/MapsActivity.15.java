package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import c0.k_2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jjoe64.graphview.GraphView;
import com.jalravia.enduro.lib.AzimuthSensor;
import com.jalravia.enduro.lib.MarkerMover;
import com.jalravia.enduro.lib.MarkerRotator;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

/** Map activity. */

public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,// ui
        OnMapsSdkInitializedCallback,// map
        DataClient.OnDataChangedListener {// watch

    private Context appContext;
    private Activity activity;
    private SwitchCompat shareTrackSwitch;

    private Button startStopRec;
    private TextView statusTextView;
    private TextView statusTextViewCap;
    private TextView speedTextView;
    private TextView speedTextViewUnits;

    private GraphView graph;
    private boolean shareBtnSelection;

    private String CurrentDeviceID;
    private String CurrentDeviceName;
    private String currentTrackPath;

    private Marker selfMarker;
    private TrackMarker selfMarkerOSM;
    private boolean wantUpdateSelfMarker;

    private final Map<String, Circle> accuracyCircles;
    private final Map<String, TrackPolyline> accuracyCirclesOSM;

    private long minutesToShow;

    private int satellitesInFix;
    private int satellites;
    private boolean isGPSConnected;
    private boolean isNetConnected;

    private long lastInteractTime;
    private float cameraBearing;

    private TrackListAdapter tracksAdapter;
    private File loadGPXFile;
    private AzimuthSensor azimuthSensor;

    private List<Location> gpxListCur;
    private TextView groupTextView;
    private AppCompatImageView recordImageView;
    private ImageButton myLocationButton;
    private MapView osmMap;
    private GoogleMap mMap;
    
    private void UpdatePathes() {
        Iterator<Map.Entry<String, Polyline>> it = MyPropertiesLib.getInstance().pathes
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Polyline> pair = it.next();
            // Failures are caught per entry, so one bad track only logs and the rest are still
            // redrawn.
            try {
                String deviceID = pair.getKey();
                Polyline line = pair.getValue();
                int color = Color.BLUE;
                if (!CurrentDeviceID.equalsIgnoreCase(deviceID)) {
                    color = Utils.GetColorFromID(appContext, deviceID,
                            CurrentDeviceID);
                }
                // Width and colour are applied by building a new polyline from the old points,
                // then removing the old one. The own device is drawn blue and every other device
                // gets a colour derived from its ID.
                PolylineOptions opts = new PolylineOptions();
                opts.width(7f);
                opts.color(color);
                opts.addAll(line.getPoints());
                line.remove();
                PolylineOptions options = opts;
                // The new polyline replaces the old one under the same device key, so the map
                // keeps exactly one line per device and the removed line is never referenced
                // again.
                MyPropertiesLib.getInstance().pathes.put(deviceID, mMap.addPolyline(options));
            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }

        if (!MyPropertiesLib.getInstance().IsOSM()) {
            return;
        }

        if (osmMap != null) {
            Iterator<Map.Entry<String, TrackPolyline>> pathes = MyProperties.getInstance().pathesOSM
                    .entrySet().iterator();
            while (pathes.hasNext()) {
                Map.Entry pair = (Map.Entry) pathes.next();
                try {
                    String deviceID = (String) pair.getKey();
                    TrackPolyline line = (TrackPolyline) pair.getValue();
                    int color = Color.BLUE;
                    if (!CurrentDeviceID.equalsIgnoreCase(deviceID)) {
                        color = Utils.GetColorFromID(appContext, deviceID,
                                CurrentDeviceID);
                    }
                    TrackPolyline line2 = new TrackPolyline(osmMap);
                    line2.getOutlinePaint().setStrokeWidth(7f);
                    line2.getOutlinePaint().setColor(color);
                    // The points are copied into a new list so the new line does not share the old
                    // line's list.
                    line2.setPoints(new ArrayList<>(line.getActualPoints()));
                    osmMap.getOverlays().remove(line);
                    // Index 0 puts the rebuilt track first in the overlay list, so osmdroid draws
                    // it before, and therefore beneath, markers and other overlays.
                    osmMap.getOverlays().add(0, line2);
                    MyProperties.getInstance().pathesOSM.put(deviceID, line2);
                } catch (Exception ex) {
                    System.err.println(ex.getLocalizedMessage());
                }
            }
        }
    }

    private void UpdatePublicGroupList() {
        // The contains check keeps "Public Group" from being added twice on repeated calls.
        if (!AutoCompletePreference.PUBLICGROUPS.contains("Public Group")) {
            AutoCompletePreference.PUBLICGROUPS.add("Public Group");
        }
    }

    private void UpdatePurchases(
            BillingResult billingResult,
            List<Purchase> list) {
        // A null result, a non-OK response code or a null list ends here silently. Otherwise
        // purchases are handled in list order.
        if (billingResult == null) {
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        if (list == null) {
            return;
        }
        for (Purchase purchase : list) {
            handlePurchase(purchase);
        }
    }

    private void UpdateRecordBtnState() {
        // A non-null GPX path means a recording is in progress. recordingStr is set only while
        // recording and cleared otherwise.
        if (MyPropertiesLib.getInstance().gpxFilePath != null) {
            if (startStopRec != null) {
                startStopRec.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        k_2.e(getResources(), R.mipmap.ic_stop_record, null),
                        null, null);

                startStopRec
                        .setText(getResources().getString(R.string.finishRecording));
            }
            if (recordImageView != null) {
                recordImageView.setVisibility(View.VISIBLE);
            }
            MyPropertiesLib.getInstance().recordingStr = getString(R.string.recording);

        } else {
            if (startStopRec != null) {
                startStopRec.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        k_2.e(getResources(), R.mipmap.ic_start_record, null),
                        null, null);
                startStopRec
                        .setText(getResources().getString(R.string.startRecording));
            }
            if (recordImageView != null) {
                recordImageView.setVisibility(View.GONE);
            }
            MyPropertiesLib.getInstance().recordingStr=null;
        }
        // This runs last so the notification reads the recordingStr that was just set.
        UpdateNotificationRecord();
    }

    /**
     * Looks up the current track in the shared storage to update the share button.
     */
    private void UpdateShareTrackBtnCheckedState() {
        if (currentTrackPath.isEmpty()) {
            return;
        }
        try {
            String group = Utils.GetFirstGroup();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // For example, group "G" and path "/x/ride.gpx" give "Tracks/G/ride.gpx".
            String filePath = "Tracks/" + group + "/"
                    + Uri.fromFile(new File(currentTrackPath)).getLastPathSegment();
            StorageReference ref = storageRef.child(filePath);
            // A successful metadata read means the file exists in shared storage. A failure is
            // treated as "not shared" and changes nothing.
            ref.getMetadata()
                    .addOnSuccessListener(storageMetadata -> onSharedTrackMetadata(storageMetadata))
                    .addOnFailureListener(exception -> {
                        // the track is not shared
                    });
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateShareTrackButtonState() {
        if (shareTrackSwitch == null) {
            return;
        }
        try {
            // get track location
            if (!MyProperties.getInstance().msm
                    || MyProperties.getInstance().sharedTracksAvailable) {
                if (graph != null && gpxListCur != null) {
                    currentTrackPath = tracksAdapter
                            .GetTrackPathInListByName(graph.getTitle());
                } else {
                    currentTrackPath = "";
                }
            } else {
                currentTrackPath = "";
            }
            boolean isLocal = currentTrackPath
                    .startsWith(getApplicationContext().getCacheDir().getPath());
            // Sharing is possible only for a known track outside the cache directory, and only
            // while the network is up.
            boolean enabled = !currentTrackPath.isEmpty() && !isLocal
                    && isNetConnected;
            shareTrackSwitch.setEnabled(enabled);
            // The flag is true only while the switch is changed here, which separates this change
            // from a user tap.
            shareBtnSelection = true;
            // A track under the cache directory is shown as checked. The metadata lookup below may
            // later update the switch for remote tracks.
            shareTrackSwitch.setChecked(isLocal);
            shareBtnSelection = false;
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        UpdateShareTrackBtnCheckedState();
    }

    private void UpdateSelfMarker(LatLng position,
                                  float accuracy,
                                  int rotation,
                                  float speed,
                                  int satellitesInFix,
                                  boolean forceShow,
                                  float lcdangle) {
        // With the screen off or no position, the update is only flagged as pending so it can be
        // applied later.
        if (!MyPropertiesLib.getInstance().isScreenOn || position == null) {
            wantUpdateSelfMarker = true;
            return;
        }
        wantUpdateSelfMarker = false;
        try {
            String text = Utils.GetSnippetTextSelf(this,
                    speed,
                    satellitesInFix,
                    rotation);
            MarkerOptions markerOptions;
            if (MyPropertiesLib.getInstance().IsOSM() && (osmMap != null)) {
                // The accuracy radius is capped, so 2500 becomes 1000.
                if (accuracy > 1000)
                    accuracy = 1000;
                // Circles
                TrackPolyline acc = null;// get current
                if (accuracyCirclesOSM.containsKey(CurrentDeviceID)) {
                    acc = accuracyCirclesOSM.get(CurrentDeviceID);
                }
                // A circle is drawn only when this device has none yet. An existing circle is
                // handed to the mover so it follows the marker.
                if (acc == null) {
                    DrawCircleOSM(CurrentDeviceID, position, accuracy);
                }
                tb.e_2 position2 = new tb.e_2(
                        position.latitude,
                        position.longitude
                );
                if (selfMarkerOSM != null) {
                    moveMarkerOSM(selfMarkerOSM, position.latitude, position.longitude, accuracy, acc);
                    // A rotation of 0 is treated as "no heading", so the marker keeps its last
                    // rotation.
                    if (rotation != 0) {
                        rotateMarkerOSM(selfMarkerOSM, rotation);
                    }

                    selfMarkerOSM.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                } else {
                    if (myLocationButton != null) {
                        myLocationButton.setVisibility(View.VISIBLE);
                    }
                    selfMarkerOSM = new TrackMarker(osmMap, this);
                    selfMarkerOSM.setPosition(position2);
                    selfMarkerOSM.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                    selfMarkerOSM.setRotation(rotation);
                    selfMarkerOSM.setSnippet(text);
                    selfMarkerOSM.setIcon(k_2.e(appContext.getResources(), R.mipmap.ic_selfpos, null));
                    selfMarkerOSM.setAnchor(0.5f, 0.5f);
                    selfMarkerOSM.setFlat(true);
                    selfMarkerOSM.setAlpha(1.0f);
                    selfMarkerOSM.setTag(MyPropertiesLib.getInstance().CurrentGroupID);
                    UpdateMarkerInfoWindowAnchorOSM(selfMarkerOSM);
                    osmMap.getOverlays().add(selfMarkerOSM);
                    // The camera jumps to the first fix only when no GPX file is loaded and the
                    // caller forces it. It also counts as an interaction.
                    if ((loadGPXFile == null) && forceShow) {
                        AnimateCameraOSM(position, 14.0f);
                        lastInteractTime = System.currentTimeMillis();
                    }
                }
            }
            // This check does not exclude the OSM branch above, so both maps are updated when both
            // flags hold.
            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                if (accuracy > 1000)
                    accuracy = 1000;
                // Circles
                Circle acc = null;// get current
                if (accuracyCircles.containsKey(CurrentDeviceID)) {
                    acc = accuracyCircles.get(CurrentDeviceID);
                }
                if (acc == null) {
                    DrawCircle(CurrentDeviceID, position, accuracy);
                }
                if (selfMarker != null) {
                    MarkerMover.moveMarker(selfMarker, position.latitude, position.longitude, accuracy, acc);
                    if (rotation != 0) {
                        MarkerRotator.rotateMarker(selfMarker, rotation, appContext, cameraBearing);
                    }

                    selfMarker.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                } else {
                    if (myLocationButton != null) {
                        myLocationButton.setVisibility(View.VISIBLE);
                    }
                    markerOptions = new MarkerOptions().position(position)
                            .title(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]")
                            .snippet(text)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_selfpos))
                            .alpha(1.0f)
                            .anchor(0.5f, 0.5f)
                            .rotation(rotation)
                            .flat(true)
                            .zIndex(minutesToShow + 1);
                    selfMarker = mMap.addMarker(markerOptions);
                    if (selfMarker != null) {
                        selfMarker.setTag(MyPropertiesLib.getInstance().CurrentGroupID);
                        Utils.UpdateMarkerInfoWindowAnchor(selfMarker, cameraBearing);
                    }
                    if ((loadGPXFile == null) && forceShow) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position,
                                11.0f));
                        lastInteractTime = System.currentTimeMillis();
                    }
                }
            }
            if ((speedTextView != null) && MyPropertiesLib.getInstance().isScreenOn) {
                View speedImageView = findViewById(R.id.speedImageView);
                speedImageView.setVisibility(View.VISIBLE);
                String speedText = Utils.speedTextNoVal(speed,
                        MyPropertiesLib.getInstance().units == 1);
                speedTextView.setText(speedText);
                // A units value of 1 selects miles per hour. Any other value selects km/h.
                if (MyPropertiesLib.getInstance().units == 1) {
                    speedTextViewUnits.setText(getResources().getString(R.string.milesh));
                } else {
                    speedTextViewUnits.setText(getResources().getString(R.string.kmh));
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateSensorManager() {
        // The sensor and its listener are created once. Later calls only pass the current screen,
        // speed and GPS heading state.
        if (azimuthSensor == null) {
            azimuthSensor = new AzimuthSensor(appContext);
            azimuthSensor.setAzimuthChangedEventListener(azimuth -> onAzimuthChanged(azimuth));
        }
        azimuthSensor.UpdateSensorManager(MyPropertiesLib.getInstance().isScreenOn,
                MyPropertiesLib.getInstance().selfSpeed,
                MyPropertiesLib.getInstance().selfGPSRotation);
    }

    private void UpdateStatusText() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            return;
        }
        try {
            String text = "";
            boolean isTV = MyPropertiesLib.getInstance().isTV;
            if (!isNetConnected) {
                text += getResources().getString(R.string.no_internet) + "";
            }
            // On TV there is no GPS waiting line or tile line, and the GPS status layout stays
            // hidden.
            if (!isTV && !isGPSConnected) {
                // Messages are joined with newlines, with no leading newline before the first one.
                if (!text.isEmpty()) {
                    text += "\n";
                }
                text += getResources().getString(R.string.waiting_for_gps)
                        + "(" + satellitesInFix + "/" + satellites + ")";
            }
            if (!isTV) {
                if (MyPropertiesLib.getInstance().IsOSM()) {
                    // Tile progress is checked only when the zoom is not above the value read from
                    // the tile provider. Finished and total counts that differ mean tiles are
                    // still loading.
                    if (osmMap != null
                            && osmMap.getZoomLevelDouble() <= osmMap
                            .getTileProvider().p().d()) {
                        pb.l_2 boxTileEnhancedCacheProvider = osmMap.getOverlayManager().Y().l();
                        int currentTasksFinished = boxTileEnhancedCacheProvider.b();
                        int totalNumberOfTilesToDownload = boxTileEnhancedCacheProvider.c();

                        if (currentTasksFinished != totalNumberOfTilesToDownload) {
                            if (!text.isEmpty()) {
                                text += "\n";
                            }
                            text += getResources().getString(R.string.load_tiles);
                        }
                    }
                }
            }

            if (isGPSConnected && !MyPropertiesLib.getInstance().isTV) {
                findViewById(R.id.gpsStatusLayout)
                        .setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.gpsStatusLayout).setVisibility(View.GONE);
            }

            statusTextView.setText(text);
            // An empty status hides the view instead of showing a blank line.
            int visible = (text.isEmpty()) ? View.GONE : View.VISIBLE;
            statusTextView.setVisibility(visible);

            groupTextView.setText(MyPropertiesLib.getInstance().CurrentGroupID);

        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateStatusTextCap() {
        try {
            // A missing view throws here, and the exception is only logged.
            statusTextViewCap.setText("v4.7.19");
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }
}
