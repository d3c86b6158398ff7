package com.jalravia.enduro;
import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main map screen. It shows this device and other group members' positions from the Realtime
 * Database, tracks GNSS status and reacts to settings changes and data-layer changes.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener {
    public Map<String, Marker> otherTagsMap;

    private String CurrentDeviceID;
    private String defaultGroup;
    private DatabaseReference groupMessageFirebaseRef;
    private ValueEventListener valueEventListener;
    private GnssStatus.Callback mGnssStatusCallback;
    private ChildEventListener onlychildEventListener;
    private ToneGenerator toneGen;

    private boolean isGPSConnected;
    private boolean isNetConnected;
    private LinearLayout dragView;
    private Context appContext;

    private Activity activity;
    private int iconSize;
    private SupportMapFragment mapFragment;
    private Marker marker1;
    private Marker marker2;
    private TrackMarker marker1OSM;
    private TrackMarker marker2OSM;


    private ImageButton myLocationButton;
    private SlidingUpPanelLayout sliding_layout;

    private float displayDensity;

    private String gpxFolder;
    private boolean ignoreSettingUpdate;
    private boolean inBackground;
    private String storagePath;
    private boolean initialization;


    /**
     * Builds the whole screen and rebinds all listeners. It may run more than once, so every
     * registration below is removed or replaced before it is added again. The initialization flag
     * stays true until the setup steps finish.
     */
    private void Initialize() {

        int heightPercent;
        initialization = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayDensity = displayMetrics.density;
        // Icon size is scaled so that density 2.625 gives 128 px. For example, density 2.0 gives
        // round(97.52) = 98 px and density 3.0 gives 146 px.
        iconSize = (int) Math.round(128 * displayDensity / 2.625);


        setContentView(R.layout.activity_maps);

        GetUIElements();
        InitTabs();

        if (myLocationButton != null) myLocationButton.setVisibility(View.GONE);


        setUpNavigationDrawerView();



        // Both links start as disconnected until a listener reports otherwise, so the first status
        // text never shows a stale state.
        isNetConnected = false;
        isGPSConnected = false;
        UpdateStatusText();


        CurrentDeviceID = Utils.getCurrentDeviceID(this, false);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Firebase Real-time Database reference
        groupMessageFirebaseRef = FirebaseDatabase.getInstance()
                .getReference("groupactivemessages");

        // listen to the network connection status
        Query connectedRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://tracker-database.example/.info/connected");

        // The listener object is created only once. On later runs the same instance is reused,
        // which lets the remove call below find it.
        if (valueEventListener == null)
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot.getValue(Boolean.class)) {
                        setNetConnected(MapsActivity.this, true);

                        if (MyPropertiesLib.getInstance().isBeaconOn) {
                            if (getLastLocationValue(MapsActivity.this) != null)
                                invokeSaveLocationToFirebase(MapsActivity.this,
                                        getLastLocationValue(MapsActivity.this).getLa(),
                                        getLastLocationValue(MapsActivity.this).getLn(),
                                        getLastLocationValue(MapsActivity.this).getS(),
                                        getLastLocationValue(MapsActivity.this).getR(),
                                        getLastLocationValue(MapsActivity.this).getT(),
                                        getLastLocationValue(MapsActivity.this).getA(),
                                        getLastLocationValue(MapsActivity.this).getE(),
                                        getLastLocationValue(MapsActivity.this).getB(),
                                        false);

                        }

                        callReadAllPositions(MapsActivity.this);

                        updateStatusText(MapsActivity.this);
                        refreshTagButtonsState(MapsActivity.this);
                        System.out.println("connected");
                    } else {
                        setNetConnected(MapsActivity.this, false);
                        updateStatusText(MapsActivity.this);
                        refreshTagButtonsState(MapsActivity.this);
                        System.out.println("not connected");
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    System.err.println("Listener was cancelled");
                }
            };
        // Removing before adding keeps one registration after repeated Initialize calls. Without
        // it, each connection change would be handled several times.
        connectedRef.removeEventListener(valueEventListener);
        connectedRef.addValueEventListener(valueEventListener);


        if (onlychildEventListener == null) {
            onlychildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot,
                                         String previousChildKey) {
                    // Additions are ignored while a full read of all positions is running, because
                    // that read places the markers itself.
                    if (!MyPropertiesLib.getInstance().readingAllPositions) {
                        try {
                            String keyID = dataSnapshot.getKey();

                            if (!getCurrentDeviceID(MapsActivity.this).equalsIgnoreCase(keyID)) {
                                long currentUTCTimeMillis = Utils.GetCurrentUTCTime();
                                LocationDBValue dBVfrSn = Utils.GetDBVfrSn(dataSnapshot);
                                if (dBVfrSn != null) {
                                    long timeDiff = currentUTCTimeMillis - dBVfrSn.getT();
                                    // A timestamp ahead of the local clock is clamped to age 0, so
                                    // the entry is still shown.
                                    if (timeDiff < 0) timeDiff = 0;

                                    // toMinutes truncates. For example, an age of 59,999 ms counts
                                    // as 0 minutes, so it passes whenever the limit is at least 1.
                                    if (TimeUnit.MILLISECONDS.toMinutes(timeDiff) < getMinutesToShow(MapsActivity.this)) {
                                        // New entries are placed with tracking and beep both off.
                                        // Only later changes honour those settings.
                                        forwardShowFriend(MapsActivity.this, keyID, dBVfrSn.getN(), dBVfrSn.getLa(), dBVfrSn.getLn(), dBVfrSn.getS(), dBVfrSn.getR(), dBVfrSn.getT(), dBVfrSn.getA(), dBVfrSn.getE(), dBVfrSn.getB(), dBVfrSn.getC(), currentUTCTimeMillis, false, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot,
                                           String previousChildKey) {
                    try {
                        String keyID = dataSnapshot.getKey();

                        if (!getCurrentDeviceID(MapsActivity.this).equalsIgnoreCase(keyID)) {
                            long currentUTCTimeMillis = Utils.GetCurrentUTCTime();

                            LocationDBValue dBVfrSn = Utils.GetDBVfrSn(dataSnapshot);
                            if (dBVfrSn != null)
                                forwardShowFriend(MapsActivity.this, keyID, dBVfrSn.getN(), dBVfrSn.getLa(), dBVfrSn.getLn(), dBVfrSn.getS(), dBVfrSn.getR(), dBVfrSn.getT(), dBVfrSn.getA(), dBVfrSn.getE(), dBVfrSn.getB(), dBVfrSn.getC(), currentUTCTimeMillis, isTrackingEnabled(MapsActivity.this), isMakeBeep(MapsActivity.this));
                        }
                    } catch (Exception e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (!MyPropertiesLib.getInstance().readingAllPositions) {
                        try {
                            String keyID = dataSnapshot.getKey();
                            // Keys of 35 characters or fewer are ignored here.
                            if (keyID != null && keyID.length() > 35) {
                                if (otherTagsMap.containsKey(keyID)) {
                                    // This must be read before the marker is removed. It decides
                                    // whether the line between the two selected markers has to be
                                    // cleared.
                                    boolean selectedTagRemoved = ((getMarker1(MapsActivity.this) != null && getMarker1(MapsActivity.this).getTag() != null && getMarker1(MapsActivity.this).getTag().toString().equals(keyID)) || (getMarker2(MapsActivity.this) != null && getMarker2(MapsActivity.this).getTag() != null && getMarker2(MapsActivity.this).getTag().toString().equals(keyID)));

                                    otherTagsMap.get(keyID).remove();
                                    // The entry is dropped through the iterator, so the map is
                                    // never modified outside its own iteration.
                                    for (Iterator<Map.Entry<String, Marker>> iterator = otherTagsMap.entrySet().iterator(); iterator.hasNext(); ) {
                                        Map.Entry<String, Marker> next = iterator.next();
                                        if (next.getKey().equals(keyID)) {
                                            iterator.remove();
                                        }
                                    }


                                    if (selectedTagRemoved) clearLineBetweenMarkers(MapsActivity.this);
                                    getPointsAdapter(MapsActivity.this).removePoint(keyID);
                                }
                                // The shared-tag list is updated even when no marker existed for
                                // this key.
                                if (getSheredTagIds(MapsActivity.this).contains(keyID)) {
                                    getSheredTagIds(MapsActivity.this).remove(keyID);
                                    getPointsAdapter(MapsActivity.this).setShared(keyID, false);
                                }
                                refreshTagButtonsState(MapsActivity.this);
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot,
                                         String previousChildKey) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }
        UpdateValueEventListenerViewers();

        // Remove previously registered location and GPS status listeners
        if (AppState.getInstance().locationManager != null) {
            if (AppState.getInstance().locationListener != null)
                AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
            if (AppState.getInstance().gpsListener != null)
                AppState.getInstance().locationManager.removeGpsStatusListener(AppState.getInstance().gpsListener);
            // The GnssStatus callback API exists only from API 24. Older devices use the GpsStatus
            // listener instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mGnssStatusCallback != null)
                    AppState.getInstance().locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            }
        }
        AppState.getInstance().locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // TV builds register no satellite status listener.
        if (!MyPropertiesLib.getInstance().isTV) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                mGnssStatusCallback = new GnssStatus.Callback() {

                    @Override
                    public void onFirstFix(int ttffMillis) {
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Example: a request delay of 10 s plus a nobody-watching delay of 20 s
                        // gives 30,000 ms. GPS is then marked disconnected once the last own
                        // update is more than 35,000 ms old.
                        long internetDelay = 1000L * (getRequestLocationDelaySec(MapsActivity.this) + getNobodyWatchingDelay(MapsActivity.this));
                        long timeDiff = Utils.GetCurrentUTCTime() - getLastSelfTimeUpd(MapsActivity.this);
                        if (timeDiff > internetDelay + 5000) {
                            setGPSConnected(MapsActivity.this, false);
                        }
                        // Counts are reset first, so an exception in the loop leaves this
                        // callback's partial counts rather than the previous ones.
                        setSatellitesInFix(MapsActivity.this, 0);
                        setSatellites(MapsActivity.this, 0);
                        try {
                            setSatellites(MapsActivity.this, status.getSatelliteCount());
                            for (int i = 0; i < getSatellites(MapsActivity.this); i++) {
                                if (status.usedInFix(i))
                                    setSatellitesInFix(MapsActivity.this, getSatellitesInFix(MapsActivity.this) + 1);
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                        // Shown as used/total, for example "7/12".
                        getSatellitesTextView(MapsActivity.this).setText(getSatellitesInFix(MapsActivity.this) + "/" + getSatellites(MapsActivity.this));

                        updateStatusText(MapsActivity.this);
                    }


                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onStopped() {
                    }
                };

                // Without fine location permission no callback is registered, and satellite counts
                // are not updated.
                if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    AppState.getInstance().locationManager.registerGnssStatusCallback(mGnssStatusCallback, null);
                }
            } else {
                AppState.getInstance().gpsListener = this::handleGpsStatus;

                if (PermissionUtils.CheckGPSFinePermission(this)) {
                    // older devices.
                    AppState.getInstance().locationManager.addGpsStatusListener(AppState.getInstance().gpsListener);
                }
            }
        }

        AppState.getInstance().locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // The stored time comes from Utils.GetLocationTime, not from the Location object.
                long timeUTCToInsert = Utils.GetLocationTime();
                int bearing = Utils.GetBearing(location);

                float accuracyMetersPerSec = 0;
                // Speed accuracy exists only from API 26. Older devices send 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    accuracyMetersPerSec = location.getSpeedAccuracyMetersPerSecond();
                }
                // Altitude is truncated to whole metres by the int cast.
                forwardHandleNewLocation(MapsActivity.this, location.getLatitude(), location.getLongitude(), location.getSpeed(), bearing, timeUTCToInsert, location.getAccuracy(), (int) location.getAltitude(), isTrackingEnabled(MapsActivity.this), location.getProvider(), accuracyMetersPerSec);
            }

            public void onProviderDisabled(String provider) {
                // Only the GPS provider affects the connection state. Other providers being
                // disabled are ignored.
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    setGPSConnected(MapsActivity.this, false);
                    requestLocationUpdateDelayed(MapsActivity.this);

                    updateStatusText(MapsActivity.this);
                }
            }

            public void onProviderEnabled(String provider) {
                // Trigger an update
                triggerLocationUpdate(MapsActivity.this);
            }

            // Only GPS provider status changes update the state and schedule a new request.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // we want only GPS providing positions
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        setGPSConnected(MapsActivity.this, false);
                    }

                    updateStatusText(MapsActivity.this);

                    // Trigger an update
                    requestLocationUpdateDelayed(MapsActivity.this);
                }
            }
        };

        RequestLocationUpdate();

        // Preference change listener
        SettingsActivity.sBindPreferenceSummaryToValueListener = (preference, value) -> {
            return MapsActivity.this.handlePreferenceChange(preference, value);
        };

        Utils.UpdateGpxFilePathFromPref(appContext);

        // check the record button
        UpdateRecordBtnState();

        // This must be set before ChangeDefaultGroupName and before the groupid_text default below
        // uses it.
        defaultGroup = "Public Group";

        ChangeDefaultGroupName();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Each stored preference is replayed through the same update path used for live changes.
        // Keys that were never saved fall back to the defaults given here.
        UpdateBooleanSettings("beacon_switch", preferences.getBoolean("beacon_switch", false));
        UpdateBooleanSettings("path_switch", preferences.getBoolean("path_switch", false));
        UpdateStringSettings("example_text", preferences.getString("example_text", getString(R.string.pref_default_display_name)));
        UpdateStringSettings("groupid_text", preferences.getString("groupid_text", defaultGroup));
        UpdateStringSettings("update_gps_delay", preferences.getString("update_gps_delay", "0"));
        UpdateStringSettings("map_base", preferences.getString("map_base", MyPropertiesLib.getInstance().default_map_base));
        UpdateStringSettings("map_type", preferences.getString("map_type", MyPropertiesLib.getInstance().default_map_type));
        UpdateBooleanSettings("autoZoom_switch", preferences.getBoolean("autoZoom_switch", MyPropertiesLib.getInstance().default_autozoom));
        UpdateBooleanSettings("autoRotate_switch", preferences.getBoolean("autoRotate_switch", false));
        UpdateBooleanSettings("animation_switch", preferences.getBoolean("animation_switch", true));
        UpdateBooleanSettings("beep_switch", preferences.getBoolean("beep_switch", true));
        UpdateStringSettings("meas_units", preferences.getString("meas_units", MyPropertiesLib.getInstance().default_meas_units));

        // From API 30, a saved gpx folder is used only when storage permission was requested.
        // Otherwise the folder is always storagePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (AppState.getInstance().requestPermissionStorage) {
                UpdateStringSettings("gpx_folder", preferences.getString("gpx_folder", storagePath));
            } else {
                gpxFolder = storagePath;
            }
        } else {
            UpdateStringSettings("gpx_folder", preferences.getString("gpx_folder", storagePath));
        }

        UpdateBooleanSettings("autostart_switch", preferences.getBoolean("autostart_switch", false));
        UpdateBooleanSettings("keepscron_switch", preferences.getBoolean("keepscron_switch", true));
        UpdateStringSettings("icon_text_color", preferences.getString("icon_text_color", "0"));
        UpdateStringSettings("marker_type", preferences.getString("marker_type", MyPropertiesLib.getInstance().default_marker_type));
        UpdateStringSettings("icon_color", preferences.getString("icon_color", "0"));

        UpdateStringSettings("hours_to_show", preferences.getString("hours_to_show", "12"));
        UpdateBooleanSettings("followSelected_switch", preferences.getBoolean("followSelected_switch", MyPropertiesLib.getInstance().isTV));
        UpdateStringSettings("rel_acc", preferences.getString("rel_acc", "35"));
        UpdateStringSettings("markers_text_color", preferences.getString("markers_text_color", MyPropertiesLib.getInstance().default_markers_text_color));


        UpdateStatusText();

        // One-time prompts. The flag is cleared below, so they do not repeat on later Initialize
        // calls while the flag stays false.
        if (MyPropertiesLib.getInstance().FirstInitialization) {
            CheckLocationSettings();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                RequestPermissionsStorage(this, 111);
            }

            if (!IsMobileDataEnabled()) {
                ShowMobileDataSettings();
            }


            // Each prompt has its own try, so one failure only shows a toast and does not skip the
            // remaining prompts.
            try {
                ShowPowerSaveSettings();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            try {
                ShowBatteryOptimizationSettings();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }


            try {
                if (!IsAgreementAccepted()) {
                    // Cleared before the agreement is shown, so settings changes made from it are
                    // not ignored.
                    ignoreSettingUpdate = false;
                    ShowAgreement();
                }
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            try {
                LoadConsentForm();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            // Check Public Group
            if (!inBackground && Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID))
                FlashGroupNameText();

        }

        inBackground = false;
        MyPropertiesLib.getInstance().FirstInitialization = false;

        UpdateDBReference();


        try {
            // 100 is the maximum ToneGenerator volume. If construction fails, toneGen keeps its
            // previous value.
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }

        UpdateSensorManager();

        try {
            QueryPurchases();
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }

        // Notify App Rater
        NotifyAppRaterAndUpdateConsent();

        UpdateStatusTextCap();

        initialization = false;

        // Any selection from an earlier run is dropped, so no line is drawn to markers of a
        // previous map.
        marker1 = null;
        marker2 = null;
        marker1OSM = null;
        marker2OSM = null;

        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // Portrait uses 80% of the screen height for the panel. Landscape uses 65% and anchors the
        // panel at 40%.
        if (widthPixels < heightPixels) {
            heightPercent = 80;

        } else {
            heightPercent = 65;
            sliding_layout.setAnchorPoint(0.4f);
        }
        // The multiplication comes before the division so integer arithmetic keeps precision. For
        // example, 2000 px × 80 / 100 = 1600 px.
        dragView.getLayoutParams().height = heightPixels * heightPercent / 100;
        // A seventh of the panel height is treated as dp and converted to px. For example, 1600 /
        // 7 ≈ 228.6 dp becomes 600 px at density 2.625.
        sliding_layout.setParallaxOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dragView.getLayoutParams().height / 7f, getResources().getDisplayMetrics()));

        inBackground = false;
    }

}
