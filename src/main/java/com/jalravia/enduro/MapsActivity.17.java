package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import c0.k_2;

import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.b_2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.TappxBanner;
import com.jalravia.enduro.lib.GPXWriter;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import x5.i_2;

public class MapsActivity extends FragmentActivity implements
    OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
    private final List<String> sheredTagIds;

    private Marker selfMarker;
    private Marker seekBarMarker;
    private TrackMarker selfMarkerOSM;
    private TrackMarker seekBarMarkerOSM;
    private Marker marker1;
    private Marker marker2;
    private TrackMarker marker1OSM;
    private TrackMarker marker2OSM;
    private StatsValue trackDescrSV;

    private Activity activity;
    private GoogleMap mMap;
    private Context appContext;
    private String CurrentDeviceID;
    private boolean isServicesAvailable;
    private boolean isGPSConnected  = false;
    private boolean isNetConnected = false;
    private boolean isAutoRotateOn = false;
    private boolean isFollowSelectedOn = false;
    private DrawerLayout mDrawerLayout;
    private boolean ignoreDrawerCheck;
    private TappxBanner tappxBanner;
    private File loadGPXFile;
    private long lastInteractTime;
    private boolean exitWithBtn;
    private float azimuthAngle;
    private GPXWriter gpxWriter;
    public Location lastGpxTrackPoint;

    private long lastSelfTimeUpd;
    private BatteryManager bm;
    private i_2 valueEventListenerViewers;
    private SlidingUpPanelLayout sliding_layout;
    private long reliableAccuracy;
    private int requestLocationDelaySec;
    private boolean isGPXFromGroup;

    private void UpdateTrackStatistics(Location location){
        // The GPX writer is created lazily on the first tracked point.
        if(gpxWriter == null) gpxWriter = new GPXWriter();

        trackDescrSV = gpxWriter.UpdateTrackStatistics(location, appContext, lastGpxTrackPoint);
        // The recording string is updated before the notification is refreshed, which reads it.
        MyPropertiesLib.getInstance().recordingStr = gpxWriter.UpdateTrackRecordingStr(trackDescrSV, appContext);

        UpdateNotificationRecordText();

        //update track info on track list or on track marker dialog
        if(MyPropertiesLib.getInstance().isScreenOn && ((MyPropertiesLib.getInstance().IsGoogleMaps() && !AppState.getInstance().isTrackMarkerSelected) || (MyPropertiesLib.getInstance().IsOSM() && !AppState.getInstance().isTrackMarkerSelectedOSM))) {
            FillTrackParameterValues(new File(MyPropertiesLib.getInstance().gpxFilePath).getName(), MyPropertiesLib.getInstance().recordingStr);
        }
    }

    private void UpdateValueEventListenerViewers() {
        if (valueEventListenerViewers == null) {
            // The listener is built once and reused on later calls.
            valueEventListenerViewers = new i_2() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        boolean isSomeoneWatching = false;
                        if(dataSnapshot.b()){
                            long currentTime = Utils.GetCurrentUTCTime();
                            int qtyLiveViewers = 0;
                            //viewers seen within the last 12 hours count as watching
                            for (DataSnapshot timeSnapshot : dataSnapshot.getChildren()) {
                                // A child with a null value throws here, which abandons the whole
                                // update in the catch below.
                                long diff = currentTime - timeSnapshot.getValue(long.class);
                                // toHours truncates, so 11 h 59 min counts as watching and 12 h 30
                                // min does not.
                                if(TimeUnit.MILLISECONDS.toHours(diff) < 12) qtyLiveViewers++;
                            }

                            if(qtyLiveViewers > 0) isSomeoneWatching = true;

                            // The location listener is only flagged for an update when the
                            // watching state flips, not on every snapshot.
                            if(isSomeoneWatching != MyPropertiesLib.getInstance().isSomeoneWatching)
                                MyPropertiesLib.getInstance().wantUpdateLocListener = true;
                            MyPropertiesLib.getInstance().isSomeoneWatching = isSomeoneWatching;
                        }
                        else {
                            if(MyPropertiesLib.getInstance().isSomeoneWatching)
                                MyPropertiesLib.getInstance().wantUpdateLocListener = true;
                            MyPropertiesLib.getInstance().isSomeoneWatching = false;
                        }
                        if(MyPropertiesLib.getInstance().wantUpdateLocListener) triggerLocationUpdate(MapsActivity.this);
                    }catch (Exception e){
                        System.err.println(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onCancelled(x5.b_2 databaseError) {
                }
            };
        }
    }

    private TextView satellitesTextView;
    private TextView statusTextView;
    private LinearLayout speedDisplayLayout;
    private com.android.billingclient.api.a_2 billingClient;

    static TextView getSatellitesTextView(MapsActivity ma){
        return ma.satellitesTextView;
    }

    static void forwardBackPressed(MapsActivity ma){
        ma.backPressed();
    }

    static Marker getSeekBarMarker(MapsActivity ma){
        return ma.seekBarMarker;
    }

    static void forwardHandleNewLocation(MapsActivity ma,
                                         double lat, double lng, float speed,
                                         int gpsRotation, long time, float accuracy, int altitude, boolean animate, String pr, float heading){
        ma.handleNewLocation(lat, lng, speed, gpsRotation, time, accuracy, altitude, animate, pr, heading);
    }

    private void WarnWithExit(){
        //show dialog to stop recording
        if(MyPropertiesLib.getInstance().gpxFilePath != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.recordPathWarning).setCancelable(true)
                    .setPositiveButton(R.string.exitBtn, (dialog1, which) -> onRecordWarningExit(dialog1, which))
                    .setNeutralButton(R.string.hideBtn, (dialog1, which) -> onRecordWarningHide(dialog1, which))
                    .setNegativeButton(R.string.cancel, (dialog1, which) -> onRecordWarningCancel(dialog1, which));

            AlertDialog alert = dialog.create();
            alert.show();
        }
        else CheckIfBeaconOnWhileExit();
    }

    /**
     * Exit warnings are chained: rewarded premium first, then an active recording, then the beacon
     * check.
     */
    private void WarnWithExit2(){
        //warn before exiting while rewarded premium is active
        if(AppState.getInstance().rewardedPremium){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.rewarded_ad_warn).setCancelable(true)
                    .setPositiveButton(R.string.exitBtn, (dialog1, which) -> onRewardedWarningExit(dialog1, which))
                    .setNeutralButton(R.string.hideBtn, (dialog1, which) -> onRewardedWarningHide(dialog1, which))
                    .setNegativeButton(R.string.cancel, (dialog1, which) -> onRewardedWarningCancel(dialog1, which));

            AlertDialog alert = dialog.create();
            alert.show();
        }
        else WarnWithExit();
    }

    private void WriteViewer() {
        //Viewer value format time ms
        if (MyPropertiesLib.getInstance().isScreenOn && !Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID) && !MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty()){
            Lits();

            try{
                long currentTime = Utils.GetCurrentUTCTime();

                for (Map.Entry<String, b_2> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                    // Each group's viewer ref gets the current UTC time in ms under this device's
                    // ID.
                    entry.getValue().r(CurrentDeviceID).w(currentTime);
                }
            }catch (Exception e){
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    static TrackMarker getSeekBarMarkerOSM(MapsActivity ma){
        return ma.seekBarMarkerOSM;
    }

    static void forwardShowFriend(MapsActivity ma,
                                  String userName, String deviceId,
                                  double fLat, double fLng, float fAccuracy,
                                  int fRotation, long time, int fSpeed,
                                  int fAltitude, int fBatteryLevel, int fGPSSource,
                                  long unixTime, boolean fStale, boolean isInForeground){
        ma.showFriend(userName, deviceId, fLat, fLng, fAccuracy, fRotation, time, fSpeed, fAltitude, fBatteryLevel, fGPSSource, unixTime, fStale, isInForeground);
    }

    static List getSheredTagIds(MapsActivity ma){
        return ma.sheredTagIds;
    }

    static SlidingUpPanelLayout getSlidingLayout(MapsActivity ma){
        return ma.sliding_layout;
    }

    static LinearLayout getDragView(MapsActivity ma){
        return ma.speedDisplayLayout;
    }

    static TextView getAnchorView(MapsActivity ma){
        return ma.statusTextView;
    }

    private void backPressed(){
        // Without services the process exits at once, with no warnings.
        if(!isServicesAvailable)
            System.exit(0);
        else{
            // When ignoreDrawerCheck is clear and the drawer layout's I() check is true, back acts
            // on the drawer and moves focus to settings instead of exiting.
            if(!ignoreDrawerCheck && mDrawerLayout != null && mDrawerLayout.I()){
                mDrawerLayout.h();
                SetFocusToSettings();
            }
            else {
                exitWithBtn = true;
                WarnWithExit2();
            }
        }
    }

    static TappxBanner getTappxBanner(MapsActivity ma){
        return ma.tappxBanner;
    }

    static TrackListAdapter getTracksAdapter(MapsActivity ma){
        return ma.tracksAdapter;
    }

    private TrackListAdapter tracksAdapter;

    private ConsentStatus _consentStatus;

    static void setConsentStatus(MapsActivity ma, ConsentStatus cs){
        ma._consentStatus = cs;
    }

    private boolean adViewWasRemoved;

    static void setAdViewWasRemoved(MapsActivity ma, boolean awr){
        ma.adViewWasRemoved = awr;
    }

    static void setGPSConnected(MapsActivity ma, boolean gc){
        ma.isGPSConnected = gc;
    }

    private com.google.android.gms.ads.AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float widthPixels = outMetrics.widthPixels;
        final float density = outMetrics.density;
        // The ad width is in dp: 1080 px at density 2.75 gives 392 dp after truncation.
        int  adWidth = (int) (widthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static String getCharacterDataFromElement(Element e) {
        // An element with no children, or whose first child is not character data, yields "".
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    private long getCurrentTimezoneOffset() {
        TimeZone tz = new GregorianCalendar().getTimeZone();
        // The raw offset leaves out daylight saving, and toHours truncates toward zero, so
        // UTC+5:30 gives 5 and UTC-3:30 gives -3.
        int offsetInMillis = tz.getRawOffset();
        return TimeUnit.MILLISECONDS.toHours(offsetInMillis);
    }

    //Resolve a file path for the given uri
    private String getFileNameByUri(Context context, Uri uri)
    {
        String filepath;
        try {
            // A null scheme throws here and the outer catch returns "". Callers can also get null
            // when no lookup finds a path.
            if (uri.getScheme().compareTo("content") == 0)
            {
                String[] file = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                filepath = "";
                try {
                    Cursor cursor = context.getContentResolver().query(uri, file, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    filepath = cursor.getString(column_index);
                    cursor.close();
                } catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                    filepath = "";
                }

                // When the data column gives nothing, the display name is matched
                // case-insensitively against files in the public Downloads folder; the last match
                // wins.
                if(filepath == null || filepath.isEmpty()) {
                    //look up the display name among the files in Downloads
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                            String displayName = cursor.getString(nameIndex);
                            // listFiles returns null when the folder can't be read; the resulting
                            // exception is shown as a toast.
                            for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
                                if(f.getName().equalsIgnoreCase(displayName))
                                    filepath = f.getAbsolutePath();
                            }
                        }
                    }catch (Exception e) {
                        ShowToast(e.getLocalizedMessage());
                    }finally {
                        if (cursor != null) cursor.close();
                    }
                }
            }
            else if (uri.getScheme().compareTo("file") == 0)
            {
                try
                {
                    File file2 = new File(new URI(uri.toString()));
                    // A file URI only resolves when the file exists on disk; otherwise the result
                    // is "".
                    if (file2.exists())
                        filepath = file2.getAbsolutePath();
                    else
                        filepath = "";
                }
                catch (Exception e)
                {
                    System.err.println(e.getLocalizedMessage());
                    filepath = "";
                }
            }
            else
            {
                filepath = uri.getPath();
            }

            // Percent-encoded paths are decoded as UTF-8, so "%20" becomes a space.
            if(filepath != null && filepath.contains("%"))
                filepath = URLDecoder.decode(filepath, "UTF-8");

            return filepath;
        } catch (Exception e){
            return "";
        }
    }

    private String getGroupNumber2(){
        // EEA or unknown location always gives "2". Otherwise UTC-5 gives "0", UTC+1 gives "2",
        // and UTC+3 or later gives null.
        if(ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()){
            return "2";
        }
        else {
            long offset = getCurrentTimezoneOffset();
            if (offset < -2) return "0";
            else {
                if (offset < 3)
                    return "2";
            }
        }
        return null;
    }

    private void getInvitation(){
        p6.b_2 inv = p6.b_2.c();
        // Failures to read the invitation are ignored.
        inv.b(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> handleInvitation(pendingDynamicLinkData))
                .addOnFailureListener(this, e -> {
                });
    }

    //Get list of all files in folder and its subfolders
    private List<File> getListFiles2(File parentDirPath){
        List<File> inFiles = new ArrayList<>();
        // A queue walks the tree breadth-first without recursion. Folders whose listing returns
        // null are skipped, and only non-directory entries are returned.
        Queue<File> files = new LinkedList<>();
        File[] topFiles = parentDirPath.listFiles();
        if (topFiles != null) {
            files.addAll(Arrays.asList(topFiles));
        }
        while (!files.isEmpty()) {
            File file = files.remove();
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    files.addAll(Arrays.asList(subFiles));
                }
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    private Locale getLocale(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the first locale in the configuration list is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            //noinspection deprecation
            return configuration.locale;
        }
    }

    private View getTabIndicator(Context context, int title, String tn) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        view.setTag(tn);
        AppCompatImageView ico1 = view.findViewById(R.id.imageView);
        // Only "tab1" and "tab2", in any case, get an icon; other tags keep the layout's default
        // image.
        if(tn.equalsIgnoreCase("tab1")) {
            Drawable drawable1 = k_2.e(getResources(), R.drawable.tab_icon1, null);
            ico1.setImageDrawable(drawable1);
        }
        if(tn.equalsIgnoreCase("tab2")) {
            Drawable drawable2 = k_2.e(getResources(), R.drawable.tab_icon2, null);
            ico1.setImageDrawable(drawable2);
        }
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    static void setGPXFromGroup(MapsActivity ma, boolean igg){
        ma.isGPXFromGroup = igg;
    }

    private void handleNewLocation(double lat, double lng, float speed, int gpsRotation, long time, float accuracy, int altitude, boolean animate, String providerName, float heading) {
        if(mMap != null) {
            boolean isThrottled = false;
            try {
                final int GPS_YES = 1;
                final int GPS_NO = 0;
                int isGPS = GPS_NO;

                // Once a GPS fix has been seen, fixes from other providers are dropped here, and
                // this return also skips the rescheduling at the end of the method.
                if(!providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && isGPSConnected) return;

                if(providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
                    isGPSConnected = true;
                    isGPS = GPS_YES;
                }

                long currentTime = Utils.GetCurrentUTCTime();
                // The delay is clamped to at least 1 s so the throttle window never drops to zero
                // or below.
                int requestLocationDelay = Math.max(requestLocationDelaySec, 1);
                //prevent self marker twitches;
                if(lastSelfTimeUpd > 0 && (currentTime - lastSelfTimeUpd) < requestLocationDelay * 1000L - 200L)
                    isThrottled = true;

                LatLng newLocationLatLng = new LatLng(lat, lng);
                boolean isMoved = true;
                if(MyPropertiesLib.getInstance().lastLatLng != null) {
                    isMoved = (MyPropertiesLib.getInstance().lastLatLng.longitude != newLocationLatLng.longitude) ||
                        (MyPropertiesLib.getInstance().lastLatLng.latitude != newLocationLatLng.latitude);
                }

                // The raw GPS rotation is kept before it may be replaced by the compass heading
                // below.
                MyPropertiesLib.getInstance().selfGPSRotation = gpsRotation;
                //use the compass heading when nearly stationary
                if((MyPropertiesLib.getInstance().isScreenOn || gpsRotation == 0) && speed < 0.6f)
                    gpsRotation = Math.round(azimuthAngle);

                // Self state is stored even for throttled fixes, so the next drawn fix compares
                // its position against the latest fix, not the last drawn one.
                MyPropertiesLib.getInstance().lastLatLng = newLocationLatLng;
                MyPropertiesLib.getInstance().selfAccuracy = accuracy;
                MyPropertiesLib.getInstance().selfRotation = gpsRotation;
                MyPropertiesLib.getInstance().selfSpeed = speed;
                MyPropertiesLib.getInstance().selfAltitude = altitude;

                //start Draw Self Marker/Path and Move
                if(!isThrottled) {
                    if(isMoved) {
                        // status text
                        UpdateStatusText();
                        // path
                        if (MyPropertiesLib.getInstance().isPathOn && accuracy > 0 && accuracy < reliableAccuracy) {
                            DrawPath(CurrentDeviceID, MyPropertiesLib.getInstance().lastLatLng, 0);
                        }
                        // update gpx track
                        if (MyPropertiesLib.getInstance().gpxFilePath != null && isGPS == GPS_YES && isGPSConnected && accuracy > 0 && accuracy < reliableAccuracy) {
                            AddPointToGPXTrack(lat, lng, accuracy, speed, System.currentTimeMillis(), altitude);
                        }
                        // Self Marker
                        UpdateSelfMarker(newLocationLatLng, accuracy, gpsRotation, speed, altitude, true, heading);

                        UpdateSensorManager();

                        //start Auto Zoom
                        if (!isAutoRotateOn) {
                            if (isFollowSelectedOn && MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null && selfMarker.isInfoWindowShown()) {
                                AutoZoom(false);
                            } else {
                                if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null && selfMarkerOSM.isInfoWindowShown()) {
                                    AutoZoom(false);
                                }
                            }
                        } else AutoZoom(false);

                        //update the line between selected track markers when one of them is the self marker
                        if(selfMarker != null && marker1 != null && marker2 != null && (marker1.getTag() == selfMarker.getTag() || marker2.getTag() == selfMarker.getTag()))
                            UpdateLineBetweenMarkers();

                        //same for OSM markers
                        if(selfMarkerOSM != null && marker1OSM != null && marker2OSM != null && (marker1OSM.getTag() == selfMarkerOSM.getTag() || marker2OSM.getTag() == selfMarkerOSM.getTag()))
                            UpdateLineBetweenMarkersOSM();
                    }

                    // Beacon upload runs for every unthrottled fix, whether or not the position
                    // changed.
                    if(MyPropertiesLib.getInstance().isBeaconOn){
                        if(bm == null)
                            bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                        if(bm != null) MyPropertiesLib.getInstance().batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        SaveLocationToFirebase(lat, lng, speed, gpsRotation, time, Math.round(accuracy), altitude, MyPropertiesLib.getInstance().batteryLevel,false);
                        if(animate) {
                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) DrawAnimatedCircle(CurrentDeviceID);
                        }
                        if(MyPropertiesLib.getInstance().IsOSM()) DrawAnimatedCircleOSM(CurrentDeviceID);
                    }

                    // The throttle clock only advances when a fix was actually drawn.
                    lastSelfTimeUpd = currentTime;
                }
                // END Draw Self Marker/Path and Move
            }catch (Exception e){
                System.err.println(e.getLocalizedMessage());
            }
            // Rescheduling sits outside the try, so it still runs after an exception in the
            // drawing code. It uses the unclamped requestLocationDelaySec plus the extra
            // nobody-watching delay, in seconds.
            if(!isThrottled && MyPropertiesLib.getInstance().wantUpdateLocListener) {
                int delay = requestLocationDelaySec + GetNobodyWatchingDelay();
                statusTextView.postDelayed(MapsActivity.this::RequestLocationUpdate, delay * 1000L);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        if(billingClient != null) {
            // Only a purchased item whose b() contains the annual ad-free product ID clears msm.
            if(purchase.b().contains("enduro.tracker.annual.adfree") && purchase.c() == Purchase.PurchaseState.PURCHASED) {
                AppState.getInstance().msm = false;
                SetMsmFr();
            }

            if(purchase.c() == Purchase.PurchaseState.PURCHASED){
                // Purchased items whose f() is false are passed to billingClient.a with a params
                // object built from d(); the result callback is ignored.
                if (!purchase.f()) {
                    m2.a_2 mApkWOT = m2.a_2.b()
                        .b(purchase.d())
                        .a();
                    billingClient.a(mApkWOT, billingResult -> {
                    });
                }
            }
        }
    }

    static void setNetConnected(MapsActivity ms, boolean isnc){
        ms.isNetConnected = isnc;
    }

    static void setLastInteractTime(MapsActivity ma, long lit){
        ma.lastInteractTime = lit;
    }

    static void setLoadGPXFile(MapsActivity ma, File lf){
        ma.loadGPXFile = lf;
    }
}
