package com.jalravia.enduro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.preference.PreferenceManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
    private Activity activity;
    private Context appContext;
    private BillingClient billingClient;
    private Timer isAliveTimer;
    private FirebaseAuth mAuth;
    private FrameLayout mmv;
    private AlertDialog newGrDialog;
    private ChildEventListener onlychildEventListener;
    private MapView osmMap;
    private TextView statusTextView;
    private Timer updateFriendSnippetsTimer;
    private ValueEventListener valueEventListenerViewers;
    private long minutesToShow;
    private String gpxFolder;
    private boolean isServicesAvailable;
    private boolean wantReadAllPositions;
    private PointListAdapter pointsAdapter;
    private String groupNameToStart;
    private String storagePath;
    private Uri uriToLoad;
    private File loadGPXFile;
    private boolean startStopRecordOnStart;
    private boolean beaconSwitchOnStart;
    private ConsentForm consentForm;
    private NorthCompassOverlay mCompassOverlay;
    private RotationGestureOverlay rotationGestureOverlay;
    private boolean osmZooming;
    private boolean initialization;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private long readAllStartTime;
    private Marker marker1;
    private Marker marker2;
    private double minOSMZoomLevel;
    private Marker tagToMove;
    private TrackMarker tagToMoveOSM;

    private void InitializeOSMMap() {
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue("com.jalravia.enduro");
        osmMap = findViewById(R.id.mapOSM);
        osmMap.setTileSource(TileSourceFactory.MAPNIK);
        // Zoom buttons are always shown except on TV, where they are hidden.
        osmMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        if (MyPropertiesLib.getInstance().isTV) {
            osmMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        }
        osmMap.setMultiTouchControls(true);
        osmMap.setMaxZoomLevel(22.0);
        osmMap.setMinZoomLevel(minOSMZoomLevel);
        osmMap.setHasTransientState(true);
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                OSMInfoWindowClosed(null);
                TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // A long press that ends a zoom gesture is ignored
                if (!osmZooming) {
                    HandleLongClick(new LatLng(p.getLatitude(), p.getLongitude()), true);
                }
                // The flag is reset after every long press, so only the first long press after a
                // zoom is dropped.
                osmZooming = false;
                return false;
            }
        });
        // The overlay is inserted at index 0, below the overlays added later. Markers and other
        // overlays therefore get taps and long presses first, and this receiver only sees taps on
        // empty map.
        osmMap.getOverlays().add(0, mapEventsOverlay);
        osmMap.setOnTouchListener((view, event) -> OnOSMMapTouch(view, event));
        osmMap.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                IGeoPoint mapCenter = osmMap.getMapCenter();
                // While a tag is selected, panning keeps it at the map centre.
                MoveSelectedTag(new LatLng(mapCenter.getLatitude(), mapCenter.getLongitude()));
                RefreshMapInfo();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // This flag makes the next long press be ignored, because a pinch can end as a
                // long press.
                osmZooming = true;
                RefreshMapInfo();
                return false;
            }
        });
        mCompassOverlay = new NorthCompassOverlay(ctx, new InternalCompassOrientationProvider(ctx), osmMap);
        mCompassOverlay.enableCompass();
        mCompassOverlay.setCompassCenter(32.0f, 80.0f);
        osmMap.getOverlays().add(mCompassOverlay);
        rotationGestureOverlay = new RotationGestureOverlay(osmMap);
        osmMap.getOverlays().add(rotationGestureOverlay);
        osmMap.getController().setZoom(minOSMZoomLevel);
        // Only one of the two maps is visible, chosen by the current provider setting.
        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            osmMap.setVisibility(View.GONE);
            FragmentContainerView mapFragment = findViewById(R.id.map);
            if (mapFragment != null) {
                mapFragment.setVisibility(View.VISIBLE);
            }
        } else {
            osmMap.setVisibility(View.VISIBLE);
            FragmentContainerView mapFragment = findViewById(R.id.map);
            if (mapFragment != null) {
                mapFragment.setVisibility(View.GONE);
            }
        }
    }

    private boolean IsAgreementAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("agreementAccepted", false);
    }

    private boolean IsFirstStart() {
        SharedPreferences sharedPrefs = getSharedPreferences("apprater", 0);
        // A launch count of 0 means the first start. If the preferences are null, the start counts
        // as not first.
        if (sharedPrefs != null &&
                sharedPrefs.getLong("launch_count", 0) == 0)
            return true;
        else
            return false;
    }

    private boolean IsGPSInfoDialogShown() {
        // On TV the GPS info dialog counts as already shown, so it is never displayed.
        if(MyPropertiesLib.getInstance().isTV) return true;
        return AppState.getInstance().gpsDataWarningShown || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("gpsdatainfogpx", false);
    }

    private void KillDBReference() {
        // When services are unavailable this returns before KillTimer, so the snippet timer keeps
        // running.
        if (!isServicesAvailable) return;
        try {
            for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().removeEventListener(onlychildEventListener);
                }
            }
        } catch (Exception r) {
            System.err.println(r.getLocalizedMessage());
        }
        KillTimer();
    }

    private void KillDBReferenceViewers() {
        try {
            for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().removeEventListener(valueEventListenerViewers);
                }
            }
        } catch (Exception r) {
            System.err.println(r.getLocalizedMessage());
        }
    }

    private void KillIsAlliveTimer() {
        try {
            if (isAliveTimer != null) {
                isAliveTimer.cancel();
                isAliveTimer.purge();
                // A cancelled Timer cannot be scheduled again, so the field is nulled and a new
                // Timer must be created. A second call then does nothing.
                isAliveTimer = null;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void KillTimer() {
        try {
            if (updateFriendSnippetsTimer != null) {
                updateFriendSnippetsTimer.cancel();
                updateFriendSnippetsTimer.purge();
                updateFriendSnippetsTimer = null;
            }
        } catch (Exception r) {
            System.err.println(r.getLocalizedMessage());
        }
    }

    private void Lits() {
        try {
            // Sign-in only runs when cur is null. The auth instance is created lazily and reused.
            if (MyPropertiesLib.getInstance().cur == null) {
                if (mAuth == null) {
                    mAuth = FirebaseAuth.getInstance();
                }
                mAuth.signInWithEmailAndPassword("YOUR_ACCOUNT_EMAIL", "YOUR_ACCOUNT_PASSWORD")
                        .addOnCompleteListener(this, task -> OnLitsSignInComplete(task));
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void LoadConsentForm() {
        // The consent form is only offered on the first launch, never on TV, and only when the
        // location is in the EEA or unknown.
        if (!IsFirstStart()) return;
        if(MyPropertiesLib.getInstance().isTV)  return;
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            URL privacyUrl = null;
            try {
                privacyUrl = new URL("https://privacy-policy.example");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            consentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            consentForm.show();
                        }

                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // The status is saved before ads start, so those calls see the user's
                            // choice. If the form fails to load or show, this path never starts
                            // them.
                            SaveConsentStatus(consentStatus);
                            runInitMMV();
                            retryInterstitialAd();
                            callInitMMVRewarded();
                        }
                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            consentForm.load();
        }
    }

    private void LoadGPXFile(File loadGPXFile) {
        if (!Permissions.CheckStoragePermissionsRead(this)) {
            return;
        }
        // Loads made during initialization are not logged as user events.
        if (!initialization) {
            LogEvent("ev_track", "load");
        }
        // Kept in the field because the task reads the file from there and takes no arguments.
        this.loadGPXFile = loadGPXFile;
        new LoadGPXFileTask().execute();
    }

    private void LoadKMZfile() {
        // On API 30 and later, unless storage permission was requested, the dialog opens in
        // storagePath rather than gpxFolder.
        if (Build.VERSION.SDK_INT >= 30 && !AppState.getInstance().requestPermissionStorage) {
            gpxFolder = storagePath;
        }
        File folder = new File(gpxFolder);
        // appContext must be an Activity here, or the cast throws.
        FileDialog fileDialog = new FileDialog((Activity) appContext, folder, ".kmz");
        fileDialog.addFileListener(file -> LoadKMZfile(file));
        fileDialog.showDialog();
    }

    private void LoadSharedGPXTracks() {
        // Public groups have no shared tracks, so nothing is listed.
        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
            return;
        }
        try {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            String groupName = Utils.GetFirstGroup();
            StorageReference listRef = storageRef.child("Tracks/" + groupName);
            // Both lists are emptied before the async listing, so its results replace earlier ones
            // rather than add to them.
            AppState.getInstance().sharedTracks.clear();
            MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.clear();
            listRef.listAll()
                    .addOnSuccessListener(listResult -> OnSharedTracksListed(groupName, listResult))
                    .addOnFailureListener(e -> OnSharedTracksListFailed(e));
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void LoadStarupUri() {
        try {
            if (uriToLoad != null && !uriToLoad.toString().isEmpty()) {
                // URIs with either link prefix are group invitations. Any other URI is treated as
                // a file to open.
                if (!uriToLoad.toString().contains("https://links.app.example")
                        && !uriToLoad.toString().contains("https://share.app.example")) {
                    String path = getFileNameByUri(getApplicationContext(), uriToLoad);
                    if (path != null && !path.isEmpty()) {
                        if (path.endsWith(".kmz") || path.endsWith(".KMZ")) {
                            File file = new File(path);
                            if (statusTextView != null) {
                                // Deferred by one second and only posted if the status view
                                // exists. Without it the file is not opened.
                                statusTextView.postDelayed(() -> ShowStartupKMZ(file), 1000L);
                            }
                        }
                        if (path.endsWith(".gpx") || path.endsWith(".GPX")) {
                            loadGPXFile = new File(path);
                            AppState.getInstance().gpxFileToAddToList = new File(path);

                            if (statusTextView != null) {
                                statusTextView.postDelayed(() -> LoadStartupGPX(), 1000L);
                            }
                        }
                    }
                } else {
                    LogEvent("ev_invitation", "receive");
                    String groupID = uriToLoad.getQueryParameter("groupid");
                    if (groupID != null && !groupID.isEmpty()) {
                        // The group dialog is only shown when the invitation is for a different
                        // group than the current one.
                        if (!MyPropertiesLib.getInstance().CurrentGroupID.equals(groupID)) {
                            ChangeGroupIDDialog(groupID);
                        }
                    }
                }
                uriToLoad = null;
            } else {
                // With no URI to open, any earlier pending GPX file is dropped.
                loadGPXFile = null;
            }
            // The URI is cleared on every path, so it is handled only once.
            uriToLoad = null;
            if (groupNameToStart != null && !groupNameToStart.isEmpty()) {
                if (!MyPropertiesLib.getInstance().CurrentGroupID.equals(groupNameToStart)) {
                    ChangeGroupIDDialog(groupNameToStart);
                    // groupNameToStart is only cleared when the dialog is shown. When it already
                    // matches the current group it is kept.
                    groupNameToStart = "";
                }
            }
            // Start-up actions run once and their flags are then reset, so a later call does not
            // repeat them.
            if (startStopRecordOnStart) {
                StartStopRecordTrack();
                startStopRecordOnStart = false;
            }
            if (beaconSwitchOnStart) {
                // This toggles the beacon by saving the opposite of its current state.
                SetSettingsBooleanValue("beacon_switch", !MyPropertiesLib.getInstance().isBeaconOn);
                beaconSwitchOnStart = false;
            }
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void MoveCamera(LatLngBounds bounds) {
        MoveCamera(bounds, 0.25f);
    }

    /**
     * Moves the tag selected for editing, on both maps, to the given position.
     */
    private void MoveSelectedTag(LatLng position) {
        if (tagToMove == null && tagToMoveOSM == null) {
            return;
        }
        if (tagToMove != null) {
            tagToMove.setPosition(position);
        }
        if (tagToMoveOSM != null) {
            tagToMoveOSM.setPosition(new GeoPoint(position.latitude, position.longitude));
        }
        // Both connecting lines are redrawn after either marker moves, so they follow the new
        // position.
        UpdateLineBetweenMarkers();
        UpdateLineBetweenMarkersOSM();
    }

    private void NotifyAppRaterAndUpdateConsent() {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.statusTextView);
        }
        if (statusTextView != null) {
            // A delay of 0 still defers the call until the current message has finished, after the
            // activity's current setup.
            statusTextView.postDelayed(() -> ShowAppRaterAndConsent(), 0L);
        }
    }

    private void QueryPurchases() {
        // Purchases are only queried when msm is set.
        if (!AppState.getInstance().msm) {
            return;
        }
        // The client is built once and reused on later calls. Pending purchases are enabled for
        // one-time products.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only subscriptions are queried, and only when setup succeeds. A disconnect is
                // not retried here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (result, purchases) -> UpdatePurchases(result, purchases));
                }
            }
        });
    }

    private void ReadAllPositions() {
        if (!wantReadAllPositions) return;
        MyPropertiesLib.getInstance().readingAllPositions = true;
        UpdateStatusText();
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Double offset = snapshot.getValue(Double.class);
                // The offset is stored before the current time is read. It is null when the
                // snapshot holds no value.
                MyPropertiesLib.getInstance().timeOffset = offset;
                long estimatedServerTimeMs = Utils.GetCurrentUTCTime();
                // Positions older than minutesToShow are not read
                readAllStartTime = estimatedServerTimeMs - minutesToShow * 60000L;
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    if (entry.getValue() != null) {
                        // At most 200 entries with "t" at or after readAllStartTime are read per
                        // group, and limitToLast keeps the 200 with the highest "t".
                        entry.getValue().orderByChild("t").startAt(readAllStartTime).limitToLast(200).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // get all the child keys for each node
                                int delay1 = 0; // in milsec
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    try {
                                        String name = ds.getKey();
                                        // The device's own entry is skipped, with the key compared
                                        // case-insensitively.
                                        if (!getCurrentDeviceID().equalsIgnoreCase(name)) {
                                            LocationDBValue value = Utils.GetDBVfrSn(ds);
                                            if (value != null) {
                                                getAnchorView().postDelayed(() -> forwardShowFriend(
                                                        name,
                                                        value.getN(),
                                                        value.getLa(),
                                                        value.getLn(),
                                                        value.getS(),
                                                        value.getR(),
                                                        value.getT(),
                                                        value.getA(),
                                                        value.getE(),
                                                        value.getB(),
                                                        value.getC(),
                                                        estimatedServerTimeMs,
                                                        false,
                                                        false
                                                ), delay1);
                                            }
                                        }
                                    } catch (Exception ea) {
                                        System.err.println(ea.getLocalizedMessage());
                                    }
                                    // The counter grows for every child, including skipped and
                                    // failing ones, so the final post below always comes after all
                                    // friend posts.
                                    delay1++;
                                }
                                // With 3 children the friends run at 0, 1 and 2 ms and this runs
                                // at 3 ms, so readingAllPositions stays true until every friend
                                // has been shown.
                                getAnchorView().postDelayed(() -> {
                                    MyPropertiesLib.getInstance().readingAllPositions = false;
                                    RefreshMapInfo();
                                    if (MyPropertiesLib.getInstance().isTV && MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                                        osmMap.invalidate();
                                    }
                                }, delay1);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                System.out.println("The read failed: " + databaseError.getMessage());
                                // The flag is cleared on failure too, so a failed read does not
                                // leave the status stuck in reading mode.
                                MyPropertiesLib.getInstance().readingAllPositions = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
                MyPropertiesLib.getInstance().readingAllPositions = false;
            }
        });

        // Cleared right after the listener is registered, so a second call before any data arrives
        // returns at once.
        wantReadAllPositions = false;
    }
}
