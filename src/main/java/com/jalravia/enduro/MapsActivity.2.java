package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
        OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
    private TrackMarker selfMarkerOSM;
    private Marker selfMarker;
    private Marker selectedMarker;
    private TrackMarker selectedMarkerOSM;
    private GoogleMap mMap;
    private MapView osmMap;
    private final Map<String, TrackMarker> markersMapOSM;
    private final Map<String, Marker> markersMap;
    private long lastInteractTime;

    private boolean isAutoRotateOn;
    private boolean isFollowSelectedOn;
    private boolean isAutomaticZoomOn;

    private double minOSMZoomLevel;
    private float displayDensity;

    private long lastSelfTimeUpd;

    private Activity activity;
    private Context appContext;

    private FirebaseAnalytics mFirebaseAnalytics;
    private LocationDBValue lastLocationValue;
    private Marker tagToMove;


    static void runInitMMV(MapsActivity mapsActivity) {
        mapsActivity.InitMMV();
    }

    static void retryInterstitialAd(MapsActivity mapsActivity) {
        mapsActivity.InitMMV_IS();
    }

    static LocationDBValue getLastLocationValue(MapsActivity mapsActivity) {
        return mapsActivity.lastLocationValue;
    }

    static long getLastSelfTimeUpd(MapsActivity mapsActivity) {
        return mapsActivity.lastSelfTimeUpd;
    }

    // Moves the camera to show the own, the selected and the other markers, depending on the
    // automatic zoom, auto rotate and follow selected modes.
    private void AutoZoom(boolean force) {
        // With Google Maps as the base the method does nothing until mMap exists. With OSM it goes
        // on even if osmMap is null, and each OSM step checks or uses it separately.
        if ((!MyPropertiesLib.getInstance().IsGoogleMaps() || mMap != null)) {
            if (MyPropertiesLib.getInstance().isScreenOn && tagToMove == null) {
                long timeToInteract = System.currentTimeMillis();
                // Unless forced, the camera moves only once at least 5000 ms have passed since
                // lastInteractTime. The screen must also be on and tagToMove null, even when
                // forced.
                if (force || timeToInteract - lastInteractTime >= 5000L) {
                    try {
                        // With automatic zoom off and no force, the current zoom is kept and only
                        // the centre or bearing changes. Following the selected marker takes
                        // precedence over auto rotate.
                        if (!isAutomaticZoomOn && !force) {
                            if (isFollowSelectedOn && selectedMarker != null
                                    && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM())) {
                                if (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), mMap.getCameraPosition().zoom));
                                }
                                if (selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                    if (osmMap != null) {
                                        AnimateCameraOSM(new LatLng(selectedMarkerOSM.getPosition().getLatitude(), selectedMarkerOSM.getPosition().getLongitude()), osmMap.getZoomLevelDouble());
                                    }
                                }
                            } else if (isAutoRotateOn && (selfMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (selfMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                if (selfMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                    updateCameraBearing(selfMarker.getPosition(), selfMarker.getRotation());
                                }
                                if (selfMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                    updateCameraBearing(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), (float) selfMarkerOSM.getRotation());
                                }
                            }
                        } else {
                            // This runs when automatic zoom is on or the move is forced. It fits
                            // one bounds around the own marker, the followed marker and every
                            // other marker. nr counts the included points because build() throws
                            // on an empty builder.
                            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                            int nr = 0;

                            float maxDistToSelfFoCenterToBound = 0f;

                            if (selfMarker != null || selfMarkerOSM != null) {
                                // The zero position is always overwritten here. If both own
                                // markers exist, the OSM position wins because it is assigned
                                // last.
                                LatLng ppp = new LatLng(0, 0);
                                if (selfMarker != null) {
                                    ppp = selfMarker.getPosition();
                                }
                                if (selfMarkerOSM != null) {
                                    ppp = new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude());
                                }

                                latLngBuilder.include(ppp);
                                nr++;

                                if (isFollowSelectedOn && selectedMarker != null
                                        && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM())) {
                                    LatLng selectedLatLng = new LatLng(0, 0);
                                    if (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        selectedLatLng = selectedMarker.getPosition();
                                    }
                                    if (selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                        selectedLatLng = new LatLng(selectedMarkerOSM.getPosition().getLatitude(), selectedMarkerOSM.getPosition().getLongitude());
                                    }

                                    // maxDistToSelfFoCenterToBound is fed back into every
                                    // GetMaxDist call in this method. Only the last returned value
                                    // reaches the zoom calculation.
                                    maxDistToSelfFoCenterToBound = Utils.GetMaxDist(selectedLatLng, ppp, latLngBuilder, maxDistToSelfFoCenterToBound);
                                }
                            }

                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                for (int i = 0; i < markersMap.size(); i++) {
                                    Marker marker = (Marker) markersMap.values().toArray()[i];
                                    LatLng markerLatLng = marker.getPosition();
                                    latLngBuilder.include(markerLatLng);
                                    nr++;

                                    Marker selfMarker1 = null;
                                    if (isAutoRotateOn && selfMarker != null) {
                                        selfMarker1 = selfMarker;
                                    }

                                    Marker selectedMarker1 = null;
                                    if (isFollowSelectedOn && selectedMarker != null) {
                                        selectedMarker1 = selectedMarker;
                                    }

                                    // Distances are measured from the selected marker when
                                    // following. Otherwise they are measured from the own marker,
                                    // and only if auto rotate is on. The outer check guarantees
                                    // that one of them is non-null before getPosition is called.
                                    if ((isAutoRotateOn || isFollowSelectedOn) && (selectedMarker1 != null || selfMarker1 != null)) {
                                        // The selected marker is skipped because it was already
                                        // measured against the own marker above.
                                        if (isFollowSelectedOn && selectedMarker != null && marker == selectedMarker) {

                                        } else {
                                            if (selectedMarker1 == null) {
                                                selectedMarker1 = selfMarker1;
                                            }

                                            maxDistToSelfFoCenterToBound = Utils.GetMaxDist(selectedMarker1.getPosition(), markerLatLng, latLngBuilder, maxDistToSelfFoCenterToBound);
                                        }
                                    }
                                }
                            }
                            if (MyPropertiesLib.getInstance().IsOSM()) {
                                for (int i = 0; i < markersMapOSM.size(); i++) {
                                    TrackMarker marker = (TrackMarker) markersMapOSM.values().toArray()[i];
                                    LatLng markerLatLng = new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                                    latLngBuilder.include(markerLatLng);
                                    nr++;

                                    TrackMarker selfMarker1 = null;
                                    if (isAutoRotateOn && selfMarkerOSM != null) {
                                        selfMarker1 = selfMarkerOSM;
                                    }

                                    TrackMarker selectedMarker1 = null;
                                    if (isFollowSelectedOn && selectedMarkerOSM != null) {
                                        selectedMarker1 = selectedMarkerOSM;
                                    }

                                    if ((isAutoRotateOn || isFollowSelectedOn) && (selectedMarker1 != null || selfMarker1 != null)) {
                                        // Same skip as in the Google Maps loop, applied to the OSM
                                        // selected marker.
                                        if (isFollowSelectedOn && selectedMarkerOSM != null && marker == selectedMarkerOSM) {

                                        } else {
                                            if (selectedMarker1 == null) {
                                                selectedMarker1 = selfMarker1;
                                            }

                                            LatLng markerLatLng2 = new LatLng(selectedMarker1.getPosition().getLatitude(), selectedMarker1.getPosition().getLongitude());

                                            maxDistToSelfFoCenterToBound = Utils.GetMaxDist(markerLatLng2, markerLatLng, latLngBuilder, maxDistToSelfFoCenterToBound);
                                        }
                                    }
                                }
                            }

                            if (nr != 0) {
                                LatLngBounds bounds = latLngBuilder.build();
                                // With auto rotate on, the camera centres on the own marker,
                                // turned to its rotation. The zoom comes from the measured
                                // distance rather than from the bounds.
                                if (isAutoRotateOn && (selfMarker != null || selfMarkerOSM != null)) {
                                    float nZoom;
                                    // A distance of 0 means nothing was measured, so a fixed
                                    // street-level zoom of 17 is used.
                                    if (maxDistToSelfFoCenterToBound > 0) {
                                        nZoom = Utils.getZoomLevel(this, maxDistToSelfFoCenterToBound, displayDensity);
                                    } else {
                                        nZoom = 17.0F;
                                    }

                                    // The zoom is capped at 17, so a very short distance never
                                    // zooms in closer than that.
                                    if (nZoom > 17.0F) {
                                        nZoom = 17.0F;
                                    }

                                    float bearing = 0f;
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        bearing = selfMarker.getRotation();
                                    }
                                    // If both own markers exist, the OSM rotation overrides the
                                    // Google Maps one.
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        bearing = (float) selfMarkerOSM.getRotation();
                                    }

                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(
                                                new CameraPosition.Builder()
                                                        .bearing(bearing)
                                                        .target(selfMarker.getPosition())
                                                        .zoom(nZoom).build()
                                        );

                                        mMap.animateCamera(cameraPosition);
                                    }
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        AnimateCameraOSM(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), nZoom, bearing);
                                    }
                                } else {
                                    Marker selfMarker1 = null;
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        selfMarker1 = selfMarker;
                                    }

                                    TrackMarker selfMarkerOSM2 = null;
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        selfMarkerOSM2 = selfMarkerOSM;
                                    }

                                    // When following, the selected marker takes the place of the own marker
                                    if (isFollowSelectedOn && (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                        if (MyPropertiesLib.getInstance().IsGoogleMaps() && selectedMarker != null) {
                                            selfMarker1 = selectedMarker;
                                        }
                                        if (MyPropertiesLib.getInstance().IsOSM() && selectedMarkerOSM != null) {
                                            selfMarkerOSM2 = selectedMarkerOSM;
                                        }
                                    }

                                    // Bounds that are too small, such as a single point, are shown
                                    // at zoom 17. The view centres on the followed or own marker
                                    // when following, otherwise on the centre of the bounds.
                                    if (Utils.areBoundsTooSmall(bounds)) {
                                        if (isFollowSelectedOn && (selfMarker1 != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (selfMarkerOSM2 != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                            if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker1 != null) {
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfMarker1.getPosition(), 17.0F));
                                            }
                                            if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM2 != null) {
                                                AnimateCameraOSM(new LatLng(selfMarkerOSM2.getPosition().getLatitude(), selfMarkerOSM2.getPosition().getLongitude()), 17.0);
                                            }
                                        } else {
                                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17.0F));
                                            }
                                            if (MyPropertiesLib.getInstance().IsOSM()) {
                                                AnimateCameraOSM(bounds.getCenter(), 17.0);
                                            }
                                        }
                                    } else if (!Utils.areBoundsTooLarge(bounds)) {
                                        MoveCamera(bounds);
                                    } else {
                                        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                            LatLng latLng = bounds.getCenter();
                                            if (selfMarker1 != null) {
                                                latLng = selfMarker1.getPosition();
                                            }
                                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 0.0F));
                                        }
                                        if (MyPropertiesLib.getInstance().IsOSM()) {
                                            LatLng latLng = bounds.getCenter();
                                            if (selfMarkerOSM2 != null) {
                                                latLng = new LatLng(selfMarkerOSM2.getPosition().getLatitude(), selfMarkerOSM2.getPosition().getLongitude());
                                            }
                                            AnimateCameraOSM(latLng, minOSMZoomLevel);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void CheckPublicGroupList(List<String> pablicGroups) {
        if (pablicGroups != null) {
            List<String> toDel = new ArrayList<>();
            // Groups for which isGroupPablic is true are never removed or added by this sync. Only
            // the others are matched to the given list. A null list leaves PUBLICGROUPS unchanged.
            for (String pablicGroup : AutoCompletePreference.PUBLICGROUPS) {
                if (!Utils.isGroupPablic(pablicGroup) && !pablicGroups.contains(pablicGroup)) {
                    toDel.add(pablicGroup);
                }
            }
            // Removal happens in a second loop, so PUBLICGROUPS is not modified while it is being
            // iterated.
            for (String pablicGroup : toDel) {
                AutoCompletePreference.PUBLICGROUPS.remove(pablicGroup);
            }
            for (String newGroup : pablicGroups) {
                // The contains check keeps a group listed twice in the input from being added
                // twice.
                if (!Utils.isGroupPablic(newGroup) && !AutoCompletePreference.PUBLICGROUPS.contains(newGroup)) {
                    AutoCompletePreference.PUBLICGROUPS.add(newGroup);
                }
            }
        }
    }

    private void ChangeGroupIDDialog(final String data) {
        final MapsActivity mapsActivity = this;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.h(getString(R.string.changeGroupInv, data)).d(true);
        // The confirm button passes data on to changeGroupIdConfirmed. The other button has an
        // empty handler.
        alertDialog.n(R.string.ok, (dialog, which) -> mapsActivity.changeGroupIdConfirmed(data, dialog, which));
        alertDialog.j(R.string.cancel, (dialog, which) -> {});
        alertDialog.a().show();
    }

    private void CheckIfBeaconOnWhileExit() {
        // While the beacon is on, the user chooses between exiting and hiding. Otherwise the app
        // exits without asking.
        if (MyPropertiesLib.getInstance().isBeaconOn) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.g(R.string.exit_text_question).d(true)
                    .n(R.string.exitBtn, this::exitConfirmed)
                    .j(R.string.hideBtn, this::hideBeaconConfirmed);
            alertDialog.a().show();
        } else {
            Exit();
        }
    }

    private void CheckAndWriteDefaultSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor settingsEditor = prefs.edit();
        // A missing key and a stored empty value both count as unset. Only those keys get
        // defaults, so values the user already has are kept.
        if (prefs.getString("map_base", "").isEmpty()) {
            settingsEditor.putString("map_base", MyPropertiesLib.getInstance().default_map_base);
        }
        if (prefs.getString("map_type", "").isEmpty()) {
            settingsEditor.putString("map_type", MyPropertiesLib.getInstance().default_map_type);
        }
        if (prefs.getString("meas_units", "").isEmpty()) {
            settingsEditor.putString("meas_units", MyPropertiesLib.getInstance().default_meas_units);
        }
        if (prefs.getString("markers_text_color", "").isEmpty()) {
            settingsEditor.putString("markers_text_color", MyPropertiesLib.getInstance().default_markers_text_color);
        }
        if (prefs.getString("marker_type", "").isEmpty()) {
            settingsEditor.putString("marker_type", MyPropertiesLib.getInstance().default_marker_type);
            // autoZoom_switch is written only together with marker_type. Once marker_type has a
            // value, an existing auto zoom setting is never overwritten.
            settingsEditor.putBoolean("autoZoom_switch", MyPropertiesLib.getInstance().default_autozoom);
        }

        // commit writes synchronously, so the defaults are stored before this method returns.
        settingsEditor.commit();
    }

    private void CheckAndResetRewardedPremium() {
        // The reward ends when its accumulated time exceeds 3600000 ms (one hour). It also ends
        // when more than an hour has passed since reawardedPremiumTimeStart. Both counters are
        // then reset so the check does not fire again.
        if (AppState.getInstance().rewardedPremium && (AppState.getInstance().reawardedPremiumTime > 3600000L || System.currentTimeMillis() - AppState.getInstance().reawardedPremiumTimeStart > 3600000L)) {
            AppState.getInstance().rewardedPremium = false;
            AppState.getInstance().reawardedPremiumTime = 0;
            AppState.getInstance().reawardedPremiumTimeStart = 0;
            AppState.getInstance().msm = true;
            SetMsmFr();
        }
    }

    private void ClearGPXTrackToWear() {
    }

    private void CleanLocationListenerIfRequested() {
        // The request flag is cleared even when the manager or listener is missing, so each
        // request is handled once.
        if (MyPropertiesLib.getInstance().wantUpdateLocListener) {
            if (AppState.getInstance().locationManager != null && AppState.getInstance().locationListener != null) {
                AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
            }
            MyPropertiesLib.getInstance().wantUpdateLocListener = false;
        }
    }

    private void ClearAutoComplMultGroups() {
        List<String> tmpGroups = new ArrayList<>();

        for (String aa : AutoCompletePreference.GROUPS) {
            // Entries containing a comma are dropped only while msm is true; otherwise the list is
            // rebuilt unchanged. The temporary list preserves the original order.
            if (!AppState.getInstance().msm || !aa.contains(",")) {
                tmpGroups.add(aa);
            }
        }

        AutoCompletePreference.GROUPS.clear();

        AutoCompletePreference.GROUPS.addAll(tmpGroups);
    }

    private void ClearGPXPath() {
        // Both references are set to null after removal, so a second call does nothing for that
        // path.
        if (MyPropertiesLib.getInstance().GPXpath != null) {
            MyPropertiesLib.getInstance().GPXpath.remove();
            MyPropertiesLib.getInstance().GPXpath = null;
        }
        if (osmMap != null && AppState.getInstance().GPXpathOSM != null) {
            osmMap.getOverlays().remove(AppState.getInstance().GPXpathOSM);
            AppState.getInstance().GPXpathOSM = null;
        }
        if (osmMap != null) {
            TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
        }
    }

    private void CheckLocationSettings() {
        final int version = Build.VERSION.SDK_INT;

        boolean locationTurnedOn = false;

        // From API 30 the result depends only on PermissionUtils.CheckGPSPermissions.
        if (version >= Build.VERSION_CODES.R) {
            if (PermissionUtils.CheckGPSPermissions(this)) {
                locationTurnedOn = true;
            }
        } else if (version >= Build.VERSION_CODES.P) {
            // On API 28 and 29 location must be enabled, and both the GPS and network providers
            // must be on. isLocationEnabled exists only from API 28.
            if (AppState.getInstance().locationManager.isLocationEnabled() && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationTurnedOn = true;
            }
        } else {
            // If the setting cannot be read, the mode stays 0, which is not high accuracy, so the
            // settings prompt is shown.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                locationTurnedOn = true;
            }
        }

        if (!locationTurnedOn) {
            ShowLocationSettings();
        }
    }

    private void ChangeDefaultGroupName() {
        // The analytics event is logged only on the first start on a TV device, and only if
        // analytics was set up.
        if (IsFirstStart() && MyPropertiesLib.getInstance().isTV) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("ev_tv_first_launch", null);
            }
        }
    }

    private Uri BuildDeepLink2() {
        String uid = Utils.GetFirstGroup();

        // The group id goes into the inner link as is. appendQueryParameter percent-encodes the
        // whole inner link once, as the value of link.
        return new Uri.Builder()
                .scheme("https")
                .authority("links.example")
                .path("/")
                .appendQueryParameter("link", "https://webapp.example?groupid=" + uid)
                .appendQueryParameter("apn", "com.jalravia.enduro")
                .build();
    }

    private String BuildLink3() {
        String uid = Utils.GetFirstGroup();

        String encoded = uid;
        try {
            // Form encoding is used, so a space becomes '+'. The catch cannot fire, because UTF-8
            // is always supported, and the raw id would be used only as a fallback.
            encoded = URLEncoder.encode(uid, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ignored) {
        }

        return "https://webapp.example?groupid=" + encoded;
    }
}
