package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import c0.k_2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.b_2;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.LocationDBValueNew;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Tag;
import com.jalravia.enduro.lib.Utils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    public Map<String, Marker> selfTagsMap;
    public Map<String, TrackMarker> selfTagsMapOSM;
    public Map<String, Integer> selfTagsMapCol;
    private Context appContext;
    private GoogleMap mMap;
    private MapView osmMap;

    private TextView statusTextView;
    private Timer updateFriendSnippetsTimer;
    private Timer isAliveTimer;
    private long minutesToShow;
    private Activity activity;
    private String CurrentDeviceID, CurrentDeviceName;
    private int textColorInd = 0;
    private int iconColorInd = 0;
    private LocationDBValue lastLocationValue;
    private boolean isNetConnected = false;
    private int requestLocationDelaySec;
    private boolean settingsWasOpen = false;
    private boolean isAutoRotateOn = false;
    private boolean isGPSConnected;
    private boolean permissionsOK;
    private PointListAdapter pointsAdapter;
    private String groupNameToStart;
    private boolean noIntentExtras;
    private Uri uriToLoad;
    private boolean startStopRecordOnStart;
    private boolean beaconSwitchOnStart;
    private float cameraBearing;

    private void ReadConfig() {
        // For the listed device IDs, msm is cleared before any remote config is read.
        if (AppState.getInstance().msm && (CurrentDeviceID.equalsIgnoreCase("c8a0373f7adf2239") ||
                CurrentDeviceID.equalsIgnoreCase("2cc7f680bae6ff85") ||
                CurrentDeviceID.equalsIgnoreCase("7cb6fb6dddf64e82") ||
                CurrentDeviceID.equalsIgnoreCase("e86b87e0f50d37fd") ||
                CurrentDeviceID.equalsIgnoreCase("d4b2c8fd48904973") ||
                CurrentDeviceID.equalsIgnoreCase("18fd1daf26ce050c") ||
                CurrentDeviceID.equalsIgnoreCase("c354b7acf23c68e6") ||
                CurrentDeviceID.equalsIgnoreCase("b6a692638d4c3524") ||
                CurrentDeviceID.equalsIgnoreCase("5b630d83158324ef") ||
                CurrentDeviceID.equalsIgnoreCase("5b86212fa98272b7")
        )) {
            AppState.getInstance().msm = false;
            SetMsmFr();
        }
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.k();

            y7.c_2 updateListener =
                    new y7.c_2() {
                        @Override
                        public void onUpdate(y7.b_2 configUpdate) {
                            mFirebaseRemoteConfig
                                    .f()
                                    .addOnCompleteListener(
                                            task3 -> {
                                                MapsActivity.callReadRemoteConfigParameters(MapsActivity.this, mFirebaseRemoteConfig); // config changed
                                            });
                        }

                        @Override
                        public void onError(y7.k_2 error) {
                        }
                    };
            mFirebaseRemoteConfig.g(updateListener);

            long cacheExpiration = 0;

            y7.n_2 mFirebaseRemoteConfigSettings = new y7.n_2.b_2().d(cacheExpiration).c();
            mFirebaseRemoteConfig.q(mFirebaseRemoteConfigSettings);

            // An activity-scoped complete listener runs on success and on failure alike, so
            // parameters are read with whatever values the remote config already holds when the
            // fetch fails.
            MapsActivity ma = this;
            mFirebaseRemoteConfig
                    .i()
                    .addOnCompleteListener(this, task2 -> ma.ReadRemoteConfigParameters(mFirebaseRemoteConfig))
                    .addOnFailureListener(this, e -> {
                    })
                    .addOnCanceledListener(this, () -> {
                    });
        } catch (Exception e) {
        }
    }

    private void ReadRemoteConfigParameters(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        // The flag makes this method run once per AppState: once it is set, every later call
        // returns at once, including calls made after a live config update.
        if (AppState.getInstance().configParametersReadComplete) return;
        try {
            if (AppState.getInstance().msm) {
                //noinspection SpellCheckingInspection
                String msmVers = mFirebaseRemoteConfig.n("msm_free");
                if (!msmVers.isEmpty()) {
                    // The list must be separated by a comma and one space: "a, b" gives two IDs,
                    // but "a,b" gives one that never matches. Matching ignores case.
                    String[] msmversArr = msmVers.split(", ");
                    for (String msmVer : msmversArr) {
                        //noinspection SpellCheckingInspection
                        if (msmVer.equalsIgnoreCase(CurrentDeviceID)) {
                            AppState.getInstance().msm = false;
                            SetMsmFr();
                            break;
                        }
                    }
                }
            }
            // Each key group has its own try, so a bad value skips only that group and the rest
            // are still applied.
            try {
                long sharedTracksLimit = mFirebaseRemoteConfig.m("shared_tracks_limit");
                // Only positive values replace the current limits; zero or negative remote values
                // keep the existing ones.
                if (sharedTracksLimit > 0) AppState.getInstance().maxTracksToUpload = sharedTracksLimit;
                long daysUntillPromptRate = mFirebaseRemoteConfig.m("days_untill_prompt_rate");
                if (daysUntillPromptRate > 0) AppState.getInstance().daysUntillPromptRate = daysUntillPromptRate;
                long lunchUntillPromptRate = mFirebaseRemoteConfig.m("launch_untill_prompt_rate");
                if (lunchUntillPromptRate > 0) AppState.getInstance().lunchUntillPromptRate = lunchUntillPromptRate;
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                long tracksHoursTodelete = mFirebaseRemoteConfig.m("tracks_to_delete_hours");
                if (tracksHoursTodelete > 0) AppState.getInstance().tracksHoursTodelete = tracksHoursTodelete;
            } catch (Exception e1) {
                System.err.println(e1.getLocalizedMessage());
            }
            try {
                AppState.getInstance().showRewardedAd = mFirebaseRemoteConfig.j("show_rewarded_ad");
                AppState.getInstance().showTappx = mFirebaseRemoteConfig.j("show_tappx");
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().defaultSubscriptionPrice = mFirebaseRemoteConfig.n("default_subscription_price");
                // Remote defaults are applied only while settingsWasOpen is false. Empty strings
                // leave each current default unchanged.
                if (!settingsWasOpen) {
                    String default_map_base = mFirebaseRemoteConfig.n("default_map_base");
                    if (!default_map_base.isEmpty()) MyPropertiesLib.getInstance().default_map_base = default_map_base;
                    String default_map_type = mFirebaseRemoteConfig.n("default_map_type");
                    if (!default_map_type.isEmpty()) MyPropertiesLib.getInstance().default_map_type = default_map_type;
                    String default_meas_units = mFirebaseRemoteConfig.n("default_meas_units");
                    if (!default_meas_units.isEmpty()) MyPropertiesLib.getInstance().default_meas_units = default_meas_units;
                    String default_markers_text_color = mFirebaseRemoteConfig.n("default_markers_text_color");
                    if (!default_markers_text_color.isEmpty()) MyPropertiesLib.getInstance().default_markers_text_color = default_markers_text_color;
                    String default_marker_type = mFirebaseRemoteConfig.n("default_marker_type");
                    if (!default_marker_type.isEmpty()) MyPropertiesLib.getInstance().default_marker_type = default_marker_type;

                    // The boolean is always copied, unlike the strings above, which are skipped
                    // when empty.
                    MyPropertiesLib.getInstance().default_autozoom = mFirebaseRemoteConfig.j("default_autozoom");
                    CheckAndWriteDefaultSettings();
                }
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().showSpeedVector = mFirebaseRemoteConfig.j("show_speed_vector");
                AppState.getInstance().showAlitude = mFirebaseRemoteConfig.j("show_altitude");
                AppState.getInstance().showSpeedVectorForAero = mFirebaseRemoteConfig.j("show_speed_vector_for_aero");
                AppState.getInstance().sharedTracksAvailable = mFirebaseRemoteConfig.j("shared_tracks_available");
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                long nobodyWatchingLocReqDelaySec = mFirebaseRemoteConfig.m("nobody_watching_loc_req_delay_sec");
                // Unlike the limits above, zero is accepted here. A value outside int range wraps
                // when cast.
                if (nobodyWatchingLocReqDelaySec >= 0)
                    MyPropertiesLib.getInstance().nobodyWatchingLocReqDelaySec = (int)nobodyWatchingLocReqDelaySec;
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().readPublicGroups = mFirebaseRemoteConfig.j("read_public_groups");
                AppState.getInstance().readPublicGroupsRequest = mFirebaseRemoteConfig.j("read_public_groups_req");
                List<String> groupNames = new ArrayList<>();
                // groupNames stays empty when public groups are off or the JSON fails to parse,
                // and the list check still runs with it. A parse exception leaves
                // publicGroupsFromRemoteConfig at its previous value.
                if (AppState.getInstance().readPublicGroups) {
                    String pablicGroups = mFirebaseRemoteConfig.n("public_groups");
                    try {
                        Gson gson = new GsonBuilder().c().b();
                        // Define the type for a list of PublicGroupItem objects.
                        Type listType = new TypeToken<List<PublicGroupItem>>() {
                        }.getType();
                        // Convert the JSON array string into a Java List object.
                        AppState.getInstance().publicGroupsFromRemoteConfig = gson.fromJson(pablicGroups, listType);
                        // The parsed list may be null, for example when the config string is
                        // empty.
                        if (AppState.getInstance().publicGroupsFromRemoteConfig != null) {
                            for (PublicGroupItem pgi : AppState.getInstance().publicGroupsFromRemoteConfig) {
                                groupNames.add(pgi.n);
                            }
                        }
                    } catch (Exception e1) {
                    }
                }
                CheckPublicGroupList(groupNames);
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        // The flag is set even when a read above threw, so a partly failed read is never retried
        // here.
        AppState.getInstance().configParametersReadComplete = true;
    }

    private void ReadStartupUri() {
        // These fields are reset first so values from an earlier intent do not carry over. With a
        // null intent they keep these defaults.
        uriToLoad = null;
        groupNameToStart = "";
        noIntentExtras = true;
        Intent intent = getIntent();
        if (intent == null) return;
        String act = intent.getAction();
        try {
            // Data is taken only from VIEW or MAIN intents. Other actions still have their extras
            // read.
            if (act != null &&
                    (act.compareTo(Intent.ACTION_VIEW) == 0 ||
                            act.compareTo(Intent.ACTION_MAIN) == 0)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    uriToLoad = uri;
                }
            }
            try {
                if (intent.getExtras() != null) {
                    for (String s : intent.getExtras().keySet()) {
                        if (s.equalsIgnoreCase("startrec")) {
                            startStopRecordOnStart = true;
                            LogEvent("ev_widget", "rec");
                        }
                        if (s.equalsIgnoreCase("beaconswitch")) {
                            beaconSwitchOnStart = true;
                            LogEvent("ev_widget", "beacon");
                        }
                        if (s.equalsIgnoreCase("hide")) moveTaskToBack(true);
                        if (s.equalsIgnoreCase("title")) groupNameToStart = intent.getExtras().getString(s);
                        // Any extra key clears noIntentExtras, including keys not recognised
                        // above.
                        noIntentExtras = false;
                    }
                }
            } catch (Exception e1) {
                // errors while reading extras are ignored; the intent is still cleared below
            }
            // getIntent returns the same object later, so clearing it keeps a later read from
            // repeating these start actions.
            intent.replaceExtras(new Bundle());
            intent.setAction(null);
            intent.setData(null);
            intent.setFlags(0);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void ReadTagsListPreferences() {
        try {
            SharedPreferences tlp = getSharedPreferences("tags", MODE_PRIVATE);

            Gson gson = new Gson();
            List<Tag> tagsList = (List<Tag>) gson.fromJson(
                    tlp.getString("TagsList", ""),
                    new TypeToken<List<Tag>>() {
                    }.getType()
            );
            // A missing or empty saved list returns before anything is cleared, so the markers
            // already on the map stay.
            if (tagsList == null || tagsList.size() == 0) return;
            //clear all current tags data
            selfTagsMap.clear();
            selfTagsMapOSM.clear();
            selfTagsMapCol.clear();
            for (Tag t : tagsList) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(t.getLa(), t.getLn()));
                markerOptions.title(t.getN());
                markerOptions.snippet(t.getSn());
                markerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.mipmap.ic_tags)
                );
                markerOptions.alpha(1f);
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.rotation(0);
                markerOptions.flat(true);
                markerOptions.zIndex(minutesToShow);
                Marker marker = mMap.addMarker(markerOptions);
                pointsAdapter.addPoint(marker, true);
                String tagID = t.getId();
                // addMarker may return null. In that case the tag ID is still put in selfTagsMap,
                // with a null value.
                if (marker != null) {
                    marker.setTag(tagID);
                    Utils.UpdateMarkerInfoWindowAnchor(marker, cameraBearing);
                }
                selfTagsMap.put(tagID, marker);
                if (osmMap != null) {
                    // OSM markers are built only when the OSM view exists. They share the Google
                    // marker options and tag ID.
                    TrackMarker tm = new TrackMarker(osmMap, markerOptions, k_2.e(getResources(), R.mipmap.ic_tags, null), this);
                    tm.setTag(tagID);
                    osmMap.getOverlays().add(tm);
                    UpdateMarkerInfoWindowAnchorOSM(tm);
                    selfTagsMapOSM.put(tagID, tm);
                }
                try {
                    // The colour is stored only after the icon is applied, so a throw leaves that
                    // tag without a colour entry.
                    SetTagMarkerIcon(marker, Utils.getSecondDozen(t.getC()));
                    selfTagsMapCol.put(tagID, t.getC());
                } catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void RedrawAll() {
        // clearingMap stays true through every redraw step below and is reset only after the tags
        // are rebuilt.
        MyPropertiesLib.getInstance().clearingMap = true;
        UpdateDBReference();
        ReadAllPositions();
        UpdateLoadedGPXTracks();
        UpdateLoadedKMZOverlays();
        UpdatePathes();
        UpdateGPXPath();
        ReadTagsListPreferences();
        MyPropertiesLib.getInstance().clearingMap = false;
        // The self marker is redrawn only when a last position is known.
        if (MyPropertiesLib.getInstance().lastLatLng != null)
            UpdateSelfMarker(MyPropertiesLib.getInstance().lastLatLng,
                    MyPropertiesLib.getInstance().selfAccuracy,
                    MyPropertiesLib.getInstance().selfRotation,
                    MyPropertiesLib.getInstance().selfSpeed,
                    MyPropertiesLib.getInstance().selfAltitude,
                    false,
                    0);
        DrawOutOfScreenMarkers();
    }

    private void RequestAllPermissions() {
        if (PermissionUtils.CheckGPSPermissions(this) &&
                PermissionUtils.CheckNetworkPermissions(this) &&
                PermissionUtils.CheckStoragePermissions(this) &&
                PermissionUtils.CheckReceiveBootPermissions(this) &&
                PermissionUtils.CheckNotificationsPermissions(this)) {
            // Initialize runs only when every permission group is already granted. Otherwise it
            // waits for the result of request 107.
            permissionsOK = true;
            Initialize();
        } else {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetAllPermissionsStringArray(),
                    107);
            permissionsOK = false;
        }
    }

    private void RequestBeaconPermissions() {
        if (!PermissionUtils.CheckBeaconPermissions(this)) {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetBeaconPermissionsStringArray(),
                    109);
        } else {
            // The beacon switch is turned on directly only when beacon permissions are already
            // held. Otherwise request 109 is made.
            SetSettingsBooleanValue("beacon_switch", true);
        }
    }

    private void RequestLocUpdateDelayed3() {
        // A retry is scheduled only while the beacon is on or a GPX file path is set.
        if (MyPropertiesLib.getInstance().isBeaconOn || MyPropertiesLib.getInstance().gpxFilePath != null) {
            // The delay is five times the request delay, with a floor of 1 s: 3 gives 15 s, and 0
            // gives 5 s.
            long requestLocationDelaySec3 = requestLocationDelaySec < 1 ? 1 : requestLocationDelaySec;
            // Nothing is scheduled when statusTextView is null, because the view is used as the
            // poster.
            if (statusTextView != null) {
                MapsActivity ma = this;
                statusTextView.postDelayed(() -> ma.RequestLocationUpdate(), requestLocationDelaySec3 * 5 * 1000);
            }
        }
    }

    private void RequestLocationUpdate() {
        // The interval grows by the nobody-watching delay, for example 5 + 30 = 35 s.
        int requestLocationDelaySec2 = requestLocationDelaySec + GetNobodyWatchingDelay();
        CleanLocationListenerIfRequested();
        RequestLocationUpdate2(requestLocationDelaySec2);
    }

    private void RequestLocationUpdate2(int minTime) {
        // The interval is clamped to at least 1 s before conversion to milliseconds.
        if (minTime < 1) minTime = 1;
        // The same nobody-watching value is passed as the minimum distance in metres.
        int minDistance = GetNobodyWatchingDelay();
        try {
            if (AppState.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AppState.getInstance().locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTime * 1000L,
                        minDistance,
                        AppState.getInstance().locationListener
                );
            }
            // Network updates are requested only while GPS is not connected.
            if (!isGPSConnected && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AppState.getInstance().locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTime * 1000L,
                        minDistance,
                        AppState.getInstance().locationListener
                );
            }
        } catch (SecurityException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (Exception e) {
            RequestLocUpdateDelayed3();
        }
    }

    private void RequestPermissionsRoutRecord(int requestCode) {
        if (!PermissionUtils.CheckPermissionsRoutRecord(this)) {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetPermissionsRouteReccordArray(),
                    requestCode);
        } else {
            StartGPXRecord();
        }
    }

    private void RunIsAliveTimer() {
        // The previous timer is cancelled first, so only one heartbeat runs at a time.
        KillIsAlliveTimer();
        isAliveTimer = new Timer();

        // This runs on the Timer thread, setting IsAlive at once and then every 1000 ms.
        isAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppState.getInstance().IsAlive = true;
            }
        }, 0, 1000);
    }

    private void RunTimer() {
        // The period is fixed when the timer is scheduled, so toggling auto-rotate takes effect
        // only when RunTimer is called again.
        final long finalUpdateAllGroupMembersSnippetsAndAlphaDelay = isAutoRotateOn ? 1000 : 5000;
        KillTimer(); // run only one timer instance
        updateFriendSnippetsTimer = new Timer();
        updateFriendSnippetsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // runs every second with auto-rotate, otherwise every 5 seconds
                if (AppState.getInstance().rewardedPremium) {
                    // Premium time grows by one period per tick, which approximates elapsed
                    // milliseconds.
                    AppState.getInstance().reawardedPremiumTime += finalUpdateAllGroupMembersSnippetsAndAlphaDelay;
                }
                checkAndResetPremium(MapsActivity.this);
                invokeUpdateAllGroupMembersSnippetsAndAlpha(MapsActivity.this);
                if (MyPropertiesLib.getInstance().isScreenOn && MyPropertiesLib.getInstance().isTV && MyPropertiesLib.getInstance().IsOSM()) {
                    if (getOsmMap(MapsActivity.this) != null) {
                        getOsmMap(MapsActivity.this).invalidate();
                    }
                }
            }
        }, 0, finalUpdateAllGroupMembersSnippetsAndAlphaDelay);
    }

    static int getRequestLocationDelaySec(MapsActivity activity) {
        return activity.requestLocationDelaySec;
    }

    static void invokeUpdateStatusText(MapsActivity activity) {
        activity.UpdateStatusText();
    }

    private void SaveLocationToFirebase(double latitude, double longitude, float accuracy, int rotation,
                                        long timeMillis, int speed, int altitude, int strideLength, boolean isDemo) {
        // With no groups, nothing is sent and firstSend stays set for a later call.
        if (MyPropertiesLib.getInstance().groupsRefs.isEmpty()) {
            return;
        }
        long startTime = 0;
        Lits();
        try {
            // The last argument packs the text colour, the icon colour and the demo flag into one
            // value.
            LocationDBValue locationDBValue = new LocationDBValue(CurrentDeviceName, latitude, longitude, timeMillis,
                    accuracy, rotation, speed, altitude, strideLength, Utils.combineDozens(textColorInd, iconColorInd, isDemo ? 1 : 0));
            //save simple location
            if (isNetConnected) {
                // One value object is written under this device ID in every group.
                final LocationDBValueNew ldbn = new LocationDBValueNew(locationDBValue);
                for (Map.Entry<String, b_2> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    entry.getValue().r(CurrentDeviceID).w(ldbn);
                }
            } else {
                // While offline, only the latest location is kept; each call overwrites the one
                // before.
                lastLocationValue = locationDBValue;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        if (MyPropertiesLib.getInstance().firstSend) {
            // firstSend is cleared before the try, so the group notice is tried once per session
            // even when it fails.
            MyPropertiesLib.getInstance().firstSend = false;
            try {
                SharedPreferences sfs = getSharedPreferences("firstsend", MODE_PRIVATE);
                startTime = sfs.getLong("sendtime", 0);
                // The threshold is 30 * 60 * 1000 = 1,800,000 ms. A missing time reads as 0, so
                // the first send ever always notifies.
                if (System.currentTimeMillis() - startTime > 30 * 60 * 1000) {
                    Utils.SetFirstSendTime(appContext, System.currentTimeMillis());
                    // notify the groups at most once per 30 minutes
                    for (Map.Entry<String, b_2> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                        SendGroupActivatedMessage(entry.getKey(), CurrentDeviceName, CurrentDeviceID);
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void SaveTagToDB(Marker marker) {
        // When the current group is public, the method returns before the event is logged.
        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
            return;
        } else {
            String json = Utils.twoStringsToJson(marker.getTitle(), marker.getSnippet());
            // A marker without a tag writes nothing, but the event is still logged.
            if (marker.getTag() != null) {
                String tag = marker.getTag().toString();
                int c = selfTagsMapCol.get(tag);
                long currentTime = Utils.GetCurrentUTCTime();
                // Tags reuse the location record: title and snippet go in as JSON, with zero
                // accuracy, rotation, speed, altitude and stride.
                LocationDBValueNew ldbvn = new LocationDBValueNew(json, marker.getPosition().latitude, marker.getPosition().longitude, currentTime,
                        0, 0, 0, 0, 0, c);
                for (Map.Entry<String, b_2> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    // Public groups are skipped even when the current group is not public.
                    if (Utils.isGroupPablic(entry.getKey())) continue;
                    entry.getValue().r(tag).w(ldbvn);
                }
            }
        }
        LogEvent("ev_tag", "public");
    }

}
