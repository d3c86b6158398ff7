package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

import listeners.GroupChildListener;
import listeners.ViewersValueListener;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, OnMapsSdkInitializedCallback,
DataClient.OnDataChangedListener {
    private MapView osmMap;
    private GoogleMap mMap;
    private Context appContext;
    private Activity activity;
    private GroupChildListener onlychildEventListener;
    private ViewersValueListener valueEventListenerViewers;
    private SwitchCompat itemBeepSwitch;
    private SwitchCompat itemBeaconSwitch;
    private SwitchCompat itemAnimationSwitch;
    private SwitchCompat itemPathSwitch;
    private SwitchCompat itemAutoRotateSwitch;
    private SwitchCompat itemAutoZoomSwitch;
    private SwitchCompat itemFollowSelectedSwitch;

    private TextView statusTextView;
    private boolean isAutomaticZoomOn;
    private boolean isFollowSelectedOn;
    private boolean isAutoRotateOn;
    private boolean animateIcon;
    private boolean makeBeep;
    private boolean isAutoStart;
    private boolean ignoreBeaconSwitch;
    private boolean wantUpdateGPXFilesListOnesMore;
    private boolean updatingGPXFilesList;
    private boolean initialization;
    private boolean ignoreSettingUpdate;
    private AppCompatImageView beaconImageView;
    private TrackListAdapter tracksAdapter;
    private int satellites;
    private int satellitesInFix;
    private File loadGPXFile;
    private boolean isGPXFromGroup;
    private PointsGraphSeries psa;
    private PointsGraphSeries psa1;
    private PointsGraphSeries pss;
    private PointsGraphSeries pss1;
    private List<Location> gpxListCur;
    private GraphView graph;

    private void StartStopRecordTrack() {
        Utils.MakeVibro(appContext, new long[]{0L, 400L});
        if (MyPropertiesLib.getInstance().gpxFilePath == null) {
            StartGPXRecord();
            return;
        }
        if (!initialization)
            LogEvent("ev_track", "record");

        // These three values are read before FinishGPXRecord runs, so the dialog still names and
        // loads the track that was just closed, whatever that call does to the shared path and
        // flag.
        String trackName = new File(MyPropertiesLib.getInstance().gpxFilePath).getName();
        String gpxFilePath = MyPropertiesLib.getInstance().gpxFilePath;
        boolean ignoreStartRecordGPXCommand = AppState.getInstance().ignoreStartRecordGPXCommand;
        boolean finishResult = FinishGPXRecord();
        // The dialog appears only when start commands are not being ignored, FinishGPXRecord
        // returned false, and the screen is on.
        if (!ignoreStartRecordGPXCommand && !finishResult && MyPropertiesLib.getInstance().isScreenOn) {
            MapsActivity _this = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.h(getResources().getString(R.string.trackWasSaved) + "\n " + trackName).d(false)
                    .j(R.string.loadTrack, (dialog, which) -> _this.loadSavedTrack(gpxFilePath, dialog, which))
                    .n(R.string.ok, (dialog, which) -> {});
            builder.a().show();
        }
    }

    private void StartToLoadDownloadedTracks(int drawerSelectedItemId) {

        // The id only gates the load: it must be between 1 and the queue size. With 3 queued
        // paths, ids 1 to 3 pass and 0 or 4 do nothing. The file actually loaded is always the
        // head of the queue, not the id-th entry.
        if (MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.size() >= drawerSelectedItemId && drawerSelectedItemId > 0) {
            TrackDescriptionLoader trackDescriptionLoader = new TrackDescriptionLoader(tracksAdapter, this.getApplicationContext(), null);
            trackDescriptionLoader.execute();

            String gpxFile = "";
            // Pops entries off the head of the shared queue until a non-empty path turns up or the
            // queue runs out. Empty entries are consumed and dropped. For example, ["", "",
            // "/a.gpx", "/b.gpx"] loads "/a.gpx" and leaves ["/b.gpx"].
            while (gpxFile.length() == 0 && MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.size() > 0) {
                gpxFile = MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.get(0);
                MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.remove(0);
            }

            if (!gpxFile.isEmpty()) {
                loadGPXFile = new File(gpxFile);
                // Load
                if (loadGPXFile.exists()) {
                    isGPXFromGroup = true;
                    GpxLoadTask gpxLoadTask = new GpxLoadTask();
                    gpxLoadTask.execute();
                }
            }
        }
    }

    /**
     * The stored intent is used and then cleared, so a later stop falls back to a new explicit
     * intent for GPSLocationService. The alive timer is killed even when no service was running.
     */
    private void StopAppAliveService() {
        if (MyPropertiesLib.getInstance().isServiceRunning) {
            try {
                AppState.getInstance().mBuilder = null;
                if (MyPropertiesLib.getInstance().gpsLocationServiceIntent != null) {
                    stopService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                    MyPropertiesLib.getInstance().gpsLocationServiceIntent = null;
                } else {
                    stopService(new Intent(this, GPSLocationService.class));
                }
            } catch (Exception exc) {
                ShowToast(exc.getMessage());
            }
        }
        KillIsAlliveTimer();
    }

    /**
     * Static bridges give other classes in the package access to this activity's private fields
     * and methods.
     */
    static int getSatellites(MapsActivity mapsActivity) {
        return mapsActivity.satellites;
    }

    static void applyStringSettings(MapsActivity mapsActivity, String str, String str2) {
        mapsActivity.UpdateStringSettings(str, str2);
    }

    static int getSatellitesInFix(MapsActivity mapsActivity) {
        return mapsActivity.satellitesInFix;
    }

    static void refreshTagButtonsState(MapsActivity mapsActivity) {
        mapsActivity.UpdateTagButtonsState();
    }


    private void UpdateAllGroupMembersSnippetsAndAlpha() {
        if (statusTextView == null)
            return;
        MapsActivity _this = this;
        // A zero delay still defers the refresh to a later pass of the view's message queue
        // instead of running it inline.
        this.statusTextView.postDelayed(() -> _this.refreshAllGroupMembersSnippetsAndAlpha(), 0);
    }


    /**
     * ignoreSettingUpdate stays true for the whole call and is reset on every exit, including the
     * early returns in the beacon branch. Keys match case-insensitively. An unknown key changes
     * nothing but still refreshes the status text.
     */
    private void UpdateBooleanSettings(String fromWhere, boolean status) {
        ignoreSettingUpdate = true;
        if (fromWhere.equalsIgnoreCase("autostart_switch"))
            isAutoStart = status;

        // The keep-screen flag is never touched on TV.
        if (fromWhere.equalsIgnoreCase("keepscron_switch") && !MyPropertiesLib.getInstance().isTV)
            if (status)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (fromWhere.equalsIgnoreCase("beacon_switch")) {
            if (status) {
                // Enabling the beacon needs the GPS info dialog to have been seen, beacon
                // permissions, and then the accepted agreement. Failing any of them returns before
                // isBeaconOn or the status text changes.
                if (!IsGPSInfoDialogShown() || !PermissionUtils.CheckBeaconPermissions(this)) {
                    ignoreSettingUpdate = false;
                    ShowGPSDataInfo(2, 0);
                    return;
                }
                if (!IsAgreementAccepted()) {
                    ignoreSettingUpdate = false;
                    ShowAgreement();
                    return;
                }
            }
            if (MyPropertiesLib.getInstance().isBeaconOn != status) {
                // On switching off, one last location is written while isBeaconOn is still true.
                // Flipping the flag first would skip this write.
                if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().lastLatLng != null && !status)
                    SaveLocationToFirebase(MyPropertiesLib.getInstance().lastLatLng.latitude,
                            MyPropertiesLib.getInstance().lastLatLng.longitude,
                            MyPropertiesLib.getInstance().selfSpeed,
                            MyPropertiesLib.getInstance().selfRotation,
                            Utils.GetCurrentUTCTime(),
                            Math.round(MyPropertiesLib.getInstance().selfAccuracy),
                            MyPropertiesLib.getInstance().selfAltitude,
                            MyPropertiesLib.getInstance().batteryLevel, true);

                MyPropertiesLib.getInstance().isBeaconOn = status;
                UpdateSensorManager();
                Utils.ReadSharedPreferencesAndSendToWear(this);
            }

            // setChecked fires the switch's change callback. ignoreBeaconSwitch is true only
            // around this call, so that a programmatic sync can be told apart from a user toggle.
            ignoreBeaconSwitch = true;

            if (itemBeaconSwitch != null)
                itemBeaconSwitch.setChecked(MyPropertiesLib.getInstance().isBeaconOn);
            ignoreBeaconSwitch = false;

            if (beaconImageView != null)
                beaconImageView.setVisibility(MyPropertiesLib.getInstance().isBeaconOn ? View.VISIBLE : View.GONE);
            UpdateNotificationBeacon();
        }
        if (fromWhere.equalsIgnoreCase("autoZoom_switch")) {
            isAutomaticZoomOn = status;
            if (itemAutoZoomSwitch != null)
                itemAutoZoomSwitch.setChecked(status);
            // During initialization the settings are not pushed to the watch.
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (fromWhere.equalsIgnoreCase("autoRotate_switch")) {
            isAutoRotateOn = status;

            if (itemAutoRotateSwitch != null)
                itemAutoRotateSwitch.setChecked(status);
            if (!initialization) {
                Utils.ReadSharedPreferencesAndSendToWear(this);
                // Auto-rotate also restarts the timer once initialization is over.
                RunTimer();
            }
        }
        if (fromWhere.equalsIgnoreCase("followSelected_switch")) {
            isFollowSelectedOn = status;
            if (itemFollowSelectedSwitch != null)
                itemFollowSelectedSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (fromWhere.equalsIgnoreCase("path_switch")) {
            // Paths are cleared only on a real on-to-off change.
            if (!status && MyPropertiesLib.getInstance().isPathOn)
                ClearPathes();

            MyPropertiesLib.getInstance().isPathOn = status;

            if (itemPathSwitch != null)
                itemPathSwitch.setChecked(MyPropertiesLib.getInstance().isPathOn);

            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (fromWhere.equalsIgnoreCase("animation_switch")) {
            animateIcon = status;
            if (itemAnimationSwitch != null)
                itemAnimationSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (fromWhere.equalsIgnoreCase("beep_switch")) {
            makeBeep = status;
            if (itemBeepSwitch != null)
                itemBeepSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        UpdateStatusText();
        ignoreSettingUpdate = false;
    }

    private void UpdateConsentInformation() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only success records the consent status. Success and failure both go on to the
                // same three ad init calls.
                setConsentStatus(MapsActivity.this, consentStatus);
                runInitMMV(MapsActivity.this);
                retryInterstitialAd(MapsActivity.this);
                callInitMMVRewarded(MapsActivity.this);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String str) {
                runInitMMV(MapsActivity.this);
                retryInterstitialAd(MapsActivity.this);
                callInitMMVRewarded(MapsActivity.this);
            }
        });
    }

    private void UpdateDBReference() {
        if (MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) {
            return;
        }
        KillDBReference();
        MyPropertiesLib.getInstance().groupsRefs.clear();

        // CurrentGroupID is a comma-separated list. Entries are trimmed and blanks skipped, so
        // "g1, g2,," gives keys "g1" and "g2". Old references are killed and the map cleared
        // before any are re-added.
        String[] groupsSplit = MyPropertiesLib.getInstance().CurrentGroupID.split(",");
        for (String str : groupsSplit) {
            String str2 = str.trim();
            if (!str2.isEmpty()) {
                try {
                    DatabaseReference databaseReference =
                            FirebaseDatabase
                                    .b()
                                    .g("https://tracker-db.example/" + str2);
                    databaseReference.i(onlychildEventListener);
                    databaseReference.a(onlychildEventListener);

                    MyPropertiesLib.getInstance().groupsRefs.put(str2, databaseReference);
                } catch (Exception exc) {
                    ShowToast(exc.getMessage());
                }
            }
        }
        RunTimer();
        UpdateDBReferenceViewers();
    }

    private void UpdateDBReferenceViewers() {
        if (MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) {
            return;
        }
        // DeleteViewer runs only when earlier viewer references exist, and before they are killed.
        if (!MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty()) {
            DeleteViewer();
            KillDBReferenceViewers();
            MyPropertiesLib.getInstance().groupsRefsViewers.clear();
        }
        // This is set before the public-group check, so public groups end with the flag true but
        // no viewer references.
        MyPropertiesLib.getInstance().isSomeoneWatching = true;

        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID))
            return;

        String[] groupsSplit = MyPropertiesLib.getInstance().CurrentGroupID.split(",");
        for (String str : groupsSplit) {
            String str2 = str.trim();
            if (!str2.isEmpty()) {
                try {
                    // The map key includes the "---viewers" suffix, not the bare group id.
                    str2 = str2 + "---viewers";
                    DatabaseReference databaseReference =
                            FirebaseDatabase
                                    .b()
                                    .g("https://tracker-db.example/" + str2);

                    if (databaseReference != null) {
                        databaseReference.j(valueEventListenerViewers);
                        databaseReference.d(valueEventListenerViewers);

                        MyPropertiesLib.getInstance().groupsRefsViewers.put(str2, databaseReference);
                    }
                } catch (Exception exc) {
                    System.err.println(exc.getLocalizedMessage());
                }
            }
        }
        WriteViewer();
    }

    private void UpdateGPXFilesList() {
        // A request during a running scan only sets the flag instead of starting a second scan.
        if (updatingGPXFilesList) {
            wantUpdateGPXFilesListOnesMore = true;
            return;
        }
        // A missing read permission returns before the busy flag is set, so a later call can still
        // start a scan.
        if (!PermissionUtils.CheckStoragePermissionsRead(this))
            return;

        updatingGPXFilesList = true;
        MapsActivity _this = this;

        // updatingGPXFilesList stays true until the scan reports back through
        // onGPXFilesListScanned.
        TrackFileScanner trackFileScanner = new TrackFileScanner(tracksAdapter, this, v -> onGPXFilesListScanned(_this, (String) v));
        trackFileScanner.execute();
    }

    private void UpdateGPXPath() {
        try {
            int color = ContextCompat.d(getApplicationContext(), R.color.colorGPXTrack2);
            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                PolylineOptions options = new PolylineOptions();
                options.jointType(JointType.ROUND);
                options.endCap(new RoundCap());
                options.startCap(new RoundCap());
                options.width(8.0F);
                options.color(color);
                options.geodesic(true);
                // The old line's points are read before it is removed. The new polyline carries
                // the same points with the current style.
                options.addAll(MyPropertiesLib.getInstance().GPXpath.getPoints());
                MyPropertiesLib.getInstance().GPXpath.remove();
                MyPropertiesLib.getInstance().GPXpath = mMap.addPolyline(options);
            }
            if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                TrackPolyline polyline = new TrackPolyline(osmMap);
                polyline.getOutlinePaint().setStrokeWidth(8.0F);
                polyline.getOutlinePaint().setColor(color);
                polyline.setGeodesic(true);
                polyline.setPoints(new ArrayList<>(AppState.getInstance().GPXpathOSM.getActualPoints()));
                osmMap.getOverlays().remove(AppState.getInstance().GPXpathOSM);
                // Index 0 puts the track first in the overlay list, so osmdroid draws it beneath
                // the other overlays.
                osmMap.getOverlays().add(0, polyline);
                AppState.getInstance().GPXpathOSM = polyline;
            }
        } catch (Exception exc) {
            System.err.println(exc.getLocalizedMessage());
        }
    }


    /**
     * Needs a list of at least 2 locations. GraphIndex is both the list index and the x value.
     */
    private void UpdateGraphPosition(final int GraphIndex) {
        try {
            if (graph == null || gpxListCur == null || gpxListCur.size() < 2)
                return;

            // Earlier markers are removed first, so each scale holds only the current position's
            // pair. An index outside gpxListCur throws after that removal and is shown as a toast.
            if (psa != null)
                graph.i(psa);

            if (psa1 != null)
                graph.i(psa1);

            if (pss != null)
                graph.getSecondScale().m(pss);

            if (pss1 != null)
                graph.getSecondScale().m(pss1);

            Location loc = gpxListCur.get(GraphIndex);

            // left Altitude Scale
            psa = new PointsGraphSeries();
            psa.t(ContextCompat.d(getApplicationContext(), R.color.colorAccent));
            psa.z(15);
            psa.y(PointsGraphSeries.Shape.POINT);
            psa.r(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getAltitude())
            });
            graph.a(psa);

            // A second series with a different colour goes on the same altitude point.
            psa1 = new PointsGraphSeries();
            psa1.t(ContextCompat.d(getApplicationContext(), R.color.colorWhite));
            psa1.z(10);
            psa1.y(PointsGraphSeries.Shape.POINT);
            psa1.r(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getAltitude())
            });
            graph.a(psa1);

            // right Speed Scale
            pss = new PointsGraphSeries();
            pss.t(ContextCompat.d(getApplicationContext(), R.color.colorRed));
            pss.z(15);
            pss.y(PointsGraphSeries.Shape.POINT);
            pss.r(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getSpeed())
            });
            graph.getSecondScale().a(pss);

            // The same colour pairing is used for the speed point on the second scale.
            pss1 = new PointsGraphSeries();
            pss1.t(ContextCompat.d(getApplicationContext(), R.color.colorWhite));
            pss1.z(10);
            pss1.y(PointsGraphSeries.Shape.POINT);
            pss1.r(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getSpeed())
            });
            graph.getSecondScale().a(pss1);
        } catch (Exception ignore) {
            ShowToast(ignore.getLocalizedMessage());
        }
    }
}
