package com.jalravia.enduro;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.tappx.sdk.android.TappxBanner;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.SendDataToMobileUtils;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
    private DataClient dataClient;
    private byte[] sessionBytes;
    private int lastLenght;

    private int realInd;
    private Context appContext;
    private Activity activity;
    private SwitchCompat shareTagSwitch;
    private String CurrentDeviceID;

    private String storagePath;

    private FirebaseAnalytics mFirebaseAnalytics;
    private TappxBanner tappxBanner;

    private GoogleMap mMap;
    private MapView osmMap;
    public Map<String, Marker> selfTagsMap;
    public Map<String, TrackMarker> selfTagsMapOSM;

    private final List<String> sheredTagIds;
    private SupportMapFragment mapFragment;
    private boolean wantReadAllPositions;
    private TrackListAdapter tracksAdapter;
    private PointListAdapter pointsAdapter;
    private boolean inBackground;

    private boolean noIntentExtras;

    private boolean isServicesAvailable;

    private ScaleBarOverlay mScaleBar;

    private NorthCompassOverlay mCompassOverlay;

    private wb.b_2 rotationGestureOverlay;

    private TrackMarker selfMarkerOSM;

    private Marker selfMarker;

    private double minOSMZoomLevel;

    private Marker selectedTag;
    private Marker tagToMove;
    private TrackMarker selectedTagOSM;
    private boolean newTag;
    private boolean permissionsOK;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onApplyTag(View view) {
        ApplyTag();
    }

    public void onClearTracks(View view) {
        if (this.osmMap != null) {
            TrackInfoWindow.closeAllInfoWindowsOn(this.osmMap);
        }
        ClearTracksDataFromMap();
        // clean gpx list button
        MyPropertiesLib.getInstance().GpxTracksOnTheMap.clear();
        if (tracksAdapter != null)
            tracksAdapter.notifyDataSetChanged();
        try {
            MyPropertiesLib.getInstance().GPXtracksList.clear();
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        try {
            ClearLineBetweenMarkers();
            SetSeekBarTrackData(null);
            if (MyPropertiesLib.getInstance().gpxFilePath == null) {
                FillTrackParameterValues(null, null);
            }
            ClearGraphs();
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        if (MyPropertiesLib.getInstance().IsOSM()) {
            if (selfMarkerOSM != null && MyPropertiesLib.getInstance().gpxFilePath != null) {
                selfMarkerOSM.showInfoWindow();
                FillTrackParameterValues((new File(MyPropertiesLib.getInstance().gpxFilePath)).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }

        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            if (selfMarker != null && MyPropertiesLib.getInstance().gpxFilePath != null) {
                selfMarker.showInfoWindow();
                FillTrackParameterValues((new File(MyPropertiesLib.getInstance().gpxFilePath)).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }
        ShowToast(getResources().getString(R.string.trackDataRemoved));
        SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);
        UpdateShareTrackButtonState();
        ClearGPXTrackToWear();
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
        }
        l0.c_2.c(this);
        MyPropertiesLib.getInstance().isTV = PermissionUtils.isDirectToTV(this);
        androidx.activity.l_2.a(this);
        if (MyPropertiesLib.getInstance().isTV) {
            AppState.getInstance().requestPermissionStorage = false;
        }

        MyPropertiesLib.getInstance().isCreation = true;

        storagePath = Utils.GetExternalStoragePath(this);

        CreateSettingsActivityResultLauncher();

        CreateRemoveAddActivityResultLauncher();

        CurrentDeviceID = Utils.getCurrentDeviceID(this, true);
        ReadConfig();
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MapsActivity.forwardBackPressed(MapsActivity.this);
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this, callback);

        inBackground = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                inBackground = intent.getBooleanExtra("hide", false);
                if (inBackground) {
                    moveTaskToBack(true);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        appContext = this;
        activity = this;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        try {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> storage_parameters = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            storage_parameters.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            storage_parameters.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            storage_parameters.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            storage_parameters.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            mFirebaseAnalytics.setConsent(storage_parameters);
        } catch (Exception ex) {
        }

        Lits();

        SharedPreferences settings = getSharedPreferences("startInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("started", true);
        editor.apply();

        MyPropertiesLib.getInstance().canShowEmoji = Utils.canShowFlagEmoji();
        // Configures the Maps SDK for Android to use the legacy renderer.
        try {
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
        } catch (Exception ex) {
            ShowToast(ex.getLocalizedMessage());
        }

        isServicesAvailable = ServicesAvailable();

        if (!isServicesAvailable) {
            return;
        }


        AutoCompletePreference.SetGroups(getSharedPreferenceStringList(this, "GItem"));
        AutoCompletePreference.SetPublicGroups(getSharedPreferenceStringList(this, "PGItem"));
        UpdatePublicGroupList();

        if (MyPropertiesLib.getInstance().FirstCreation) {
            Utils.UpdateTimeOffset();

            if (!IsGPSInfoDialogShown() || !PermissionUtils.CheckAllPermissions(this)) {
                permissionsOK = false;
                ShowGPSDataInfo(1, 0);
                MyPropertiesLib.getInstance().FirstCreation = false;
                return;
            }
        }

        MyPropertiesLib.getInstance().FirstCreation = false;

        if (MyPropertiesLib.getInstance().isTV) {
            minOSMZoomLevel = 3;
        }

        Initialize();

        dataClient = Wearable.getDataClient(this);
        dataClient.addListener(this);

        MyPropertiesLib.getInstance().isCreation = false;
        Utils.ReadSharedPreferencesAndSendToWear(this);
    }


    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                if (dataItem.getUri().getPath() != null && dataItem.getUri().getPath().startsWith("/et_send_gpx_files_to_mobile")) {
                    try {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap dataMap = dataMapItem.getDataMap();

                        String fileName = dataMap.getString("file_name");
                        int totalArrLength = dataMap.getInt("total_arr_length");
                        int arrLength = dataMap.getInt("arr_length");
                        int curInd = dataMap.getInt("cur_ind");
                        long lastModified = dataMap.getLong("last_modified");

                        byte[] byteArray = dataMap.getByteArray("data_bytes");

                        if (byteArray != null && fileName != null) {
                            // Handle the first chunk
                            if (curInd == 0) {
                                sessionBytes = new byte[totalArrLength];
                                lastLenght = 0;
                                realInd = 0;
                                ShowToast(appContext.getString(R.string.transferring_gpx_files_from_wear_os));
                            }

                            if (sessionBytes != null && realInd == curInd) {
                                System.arraycopy(byteArray, 0, sessionBytes, lastLenght, byteArray.length);
                                lastLenght += byteArray.length;

                                if (curInd == arrLength - 1) {
                                    byte[] fileBytes = new String(sessionBytes).replaceAll("\u0000", "").getBytes();
                                    String dirPath = Utils.GetExternalStoragePath(appContext);
                                    File directory = new File(dirPath);
                                    if (directory.canWrite()) {
                                        fileName = new File(fileName).getName();
                                        File file = new File(directory, fileName);
                                        int counter = 2;
                                        while (file.exists()) {
                                            String temp = fileName.substring(0, fileName.indexOf(".")) + counter + fileName.substring(fileName.indexOf("."));
                                            fileName = temp;
                                            file = new File(directory, fileName);
                                            counter++;
                                        }
                                        SendDataToMobileUtils.WriteBytesToFile(fileBytes, file);
                                        file.setLastModified(lastModified);
                                        UpdateGPXFilesList();
                                    }
                                    sessionBytes = null;
                                    lastLenght = 0;
                                    realInd = 0;
                                } else {
                                    realInd++;
                                }
                            } else {
                                sessionBytes = null;
                                lastLenght = 0;
                                realInd = 0;
                            }
                        } else {
                            ShowToast("Empty data!");
                            sessionBytes = null;
                            lastLenght = 0;
                            realInd = 0;
                        }
                    } catch (Exception e) {
                        ShowToast(e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // release resources
        DoExit();
        super.onDestroy();
        if (tappxBanner != null) {
            tappxBanner.destroy();
        }
        if (AppState.getInstance().tappxInterstitial != null) {
            AppState.getInstance().tappxInterstitial.destroy();
        }
        if (AppState.getInstance().mRewardedTappx != null) {
            AppState.getInstance().mRewardedTappx.destroy();
        }
    }

    public void onEditTag(View view) {
        newTag = false;
        EditTagText(selectedTag, selectedTagOSM, newTag);
        tagToMove = selectedTag;
        UpdateTagButtonsState();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapFragment.onLowMemory();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        mMap = googleMap;

        if (MyPropertiesLib.getInstance().mapType < 5) {
            mMap.setMapType(MyPropertiesLib.getInstance().mapType);
        }
        else{
            mMap.setMapType(Integer.parseInt(MyPropertiesLib.getInstance().default_map_type));
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.resetMinMaxZoomPreference();
        Resources r = getResources();
        float scale = r.getDisplayMetrics().density;

        RequestLocationUpdate();

        ViewGroup mainContentHolder = (RelativeLayout) findViewById(R.id.mainContent);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        if (!MyPropertiesLib.getInstance().isTV) {
            if (width < height) {
                RelativeLayout.LayoutParams lParamsScaleBar = new RelativeLayout.LayoutParams((int) (width * scale), (int) (230 * scale));
                lParamsScaleBar.addRule(RelativeLayout.ALIGN_RIGHT);
                lParamsScaleBar.addRule(RelativeLayout.CENTER_VERTICAL);
                mScaleBar = new ScaleBarOverlay(this.getApplicationContext(), mMap, osmMap);
                mScaleBar.setLayoutParams(lParamsScaleBar);
            } else {
                RelativeLayout.LayoutParams lParamsScaleBar = new RelativeLayout.LayoutParams((int) (230 * scale), (int) (height * scale));
                lParamsScaleBar.addRule(RelativeLayout.ALIGN_TOP);
                lParamsScaleBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mScaleBar = new ScaleBarOverlay(this.getApplicationContext(), mMap, osmMap);
                mScaleBar.setLayoutParams(lParamsScaleBar);
                minOSMZoomLevel = 3;
            }
            mainContentHolder.addView(mScaleBar);

            if (mScaleBar != null) {
                mScaleBar.mIsImperial = MyPropertiesLib.getInstance().units == 1;
            }
        }

        UpdateInfoWindowStyle();

        // Set a listener for marker click.
        mMap.setOnMarkerClickListener(this::handleMarkerClick);

        mMap.setOnMapLongClickListener(this::handleMapLongClick);
        mMap.setOnInfoWindowCloseListener(this::handleInfoWindowClose);
        mMap.setOnCameraMoveListener(this::handleCameraMove);
        mMap.setOnCameraMoveStartedListener(this::handleCameraMoveStarted);
        if (MyPropertiesLib.getInstance().isTV) {
            mMap.setOnCameraChangeListener(this::handleCameraChange);
        }

        UpdateLoadedGPXTracks();

        UpdateLoadedKMZOverlays();

        UpdatePathes();

        UpdateGPXPath();

        ReadTagsListPreferences();

        UpdateMapPadding();
        if (MyPropertiesLib.getInstance().lastLatLng != null) {
            UpdateSelfMarker(MyPropertiesLib.getInstance().lastLatLng,
                    MyPropertiesLib.getInstance().selfAccuracy, MyPropertiesLib.getInstance().selfRotation,
                    MyPropertiesLib.getInstance().selfSpeed, MyPropertiesLib.getInstance().selfAltitude, false, 0);
        }
        if (MyPropertiesLib.getInstance().isTV) {
            View parentSupportFragmentView = this.mapFragment.getView();
            View view = parentSupportFragmentView.findViewWithTag("GoogleMapZoomInButton");
            if (view != null) {
                view.setBackground(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.foc_state, null));
            }
            view = parentSupportFragmentView.findViewWithTag("GoogleMapZoomOutButton");
            if (view != null) {
                view.setBackground(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.foc_state, null));
            }
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // The renderer in use needs no further setup.
        switch (renderer) {
            case LATEST:
                break;
            case LEGACY:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        if (noIntentExtras) {
            ReadStartupUri();
            LoadStarupUri();
        }
    }

    public void onNewTag(View view) {
        if (mMap == null) {
            return;
        }
        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            AddNewTag(mMap.getCameraPosition().target, false);
        } else {
            IGeoPoint center = osmMap.getMapCenter();
            AddNewTag(new LatLng(center.getLatitude(), center.getLongitude()), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (osmMap != null) {
            osmMap.D();
        }
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        if (mCompassOverlay != null) {
            mCompassOverlay.onPause();
        }
        if (rotationGestureOverlay != null) {
            rotationGestureOverlay.onPause();
        }
        MyPropertiesLib.getInstance().isScreenOn = false;

        if (!permissionsOK) {
            return;
        }
        DeleteViewer();
        UpdateNotificationBeacon();
        UpdateNotificationRecord();
        KillDBReference();
        UpdateSensorManager();
        StartAppAliveService();
        wantReadAllPositions = true;
    }

    public void onRemoveTag(View view) {
        try {
            if (selectedTag != null || selectedTagOSM != null) {

                if (selectedTag == null) {
                    selectedTag = pointsAdapter.findMarkerByOSMMarker(selectedTagOSM);
                }
                if (selectedTag != null) {
                    sheredTagIds.remove(selectedTag.getTag().toString());
                }
                if (selectedTagOSM != null) {
                    sheredTagIds.remove(selectedTagOSM.getTag().toString());
                }

                boolean isAdminOSM = IsAdminPinMix();
                boolean isGoogle = false;
                if (selectedTag != null) {
                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                        isGoogle = selectedTag.getTag().toString().startsWith(CurrentDeviceID);
                    }
                }
                // Falls back to the Google Maps ownership check unless the OSM tag is checked
                boolean isOSM = isGoogle;
                if (selectedTagOSM != null) {
                    if (MyPropertiesLib.getInstance().IsOSM()) {
                        isOSM = selectedTagOSM.getTag().toString().startsWith(CurrentDeviceID);
                    }
                }
                if (isAdminOSM || shareTagSwitch.isChecked() || isOSM) {
                    try {
                        for (Map.Entry<String, DatabaseReference> gr : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                            DatabaseReference myRef2 = gr.getValue();
                            myRef2.child(selectedTag.getTag().toString()).removeValue();
                        }
                    } catch (Exception ignored) {
                        System.err.println(ignored.getLocalizedMessage());
                    }
                }
                if (selectedTag != null) {
                    pointsAdapter.removePoint(selectedTag);
                }
                if (selectedTag != null) {
                    for (Iterator<Map.Entry<String, Marker>> it = selfTagsMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, Marker> tm = it.next();
                        if (tm.getValue().getTag().equals(selectedTag.getTag())) {
                            it.remove();
                        }
                    }
                }
                if (selectedTagOSM != null) {
                    for (Iterator<Map.Entry<String, TrackMarker>> it = selfTagsMapOSM.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, TrackMarker> tm = it.next();
                        if (tm.getValue().getTag().equals(selectedTagOSM.getTag())) {
                            it.remove();
                        }
                    }
                }

                if (osmMap != null && selectedTagOSM != null) {
                    if (selectedTagOSM.isInfoWindowShown()) {
                        selectedTagOSM.closeInfoWindow();
                    }
                    osmMap.getOverlays().remove(selectedTagOSM);
                    osmMap.invalidate();
                }
                if (selectedTag != null) {
                    selectedTag.remove();
                }
                ClearLineBetweenMarkers();
                SaveTagsToPreferences();
                selectedTag = null;
                selectedTagOSM = null;
                pointsAdapter.setSelected(null);
                UpdateTagButtonsState();
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

}
