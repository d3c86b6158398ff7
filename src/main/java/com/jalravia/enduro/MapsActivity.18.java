package com.jalravia.enduro;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, DataClient.OnDataChangedListener, OnMapsSdkInitializedCallback {

    private GoogleMap mMap;
    private TextView statusTextView;
    private TextView groupTextView;
    private TextView satellitesTextView;
    private SlidingUpPanelLayout sliding_layout;
    private long minutesToShow;
    private int requestLocationDelaySec;

    private PointListAdapter pointsAdapter;

    private SwitchCompat shareTagSwitch;

    private Context appContext;

    private Activity activity;

    private boolean isGPSConnected;
    private boolean isNetConnected;

    private int satellites;
    private int satellitesInFix;

    public Map<String, Marker> selfTagsMap;
    public Map<String, TrackMarker> selfTagsMapOSM;

    public Map<String, Integer> selfTagsMapCol; // tagid,int color

    private Marker tagToMove;

    private TrackMarker tagToMoveOSM;
    private boolean newTag;


    private TabHost tabHost;

    private long lastSelfTimeUpd;

    private TrackListAdapter tracksAdapter;

    private MapView osmMap;

    private SeekBar seekBarTrack;
    private String CurrentDeviceID;
    private boolean exitWithBtn;
    private int showIntAddIn;
    private int loadingGPXIndex;

    private boolean initialization;


    private void confirmChangeGroupId(String newGroupId, DialogInterface dialog, int which) {
        final ChangeGroupTask changeGroupTask = new ChangeGroupTask(newGroupId);
        changeGroupTask.execute();
    }

    private void exitConfirmed(DialogInterface dialog, int which) {
        Exit();
    }

    private void exitToHome(DialogInterface dialog, int which) {
        // exitWithBtn is cleared before the home screen is brought up.
        exitWithBtn = false;
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void onShortLinkCreated(BSProgressDialog progress_dialog, Task task) {
        // The progress dialog is hidden on both success and failure.
        if (task.isSuccessful()) {
            Utils.HideProgressDiallog(progress_dialog);
            Uri shortLink = ((p6.d_2) task.getResult()).A0();
            ShareDeepLink(shortLink.toString());
        } else {
            Utils.HideProgressDiallog(progress_dialog);
            ShowToast(task.getException().getMessage());
        }
    }

    private void onPurchaseResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            StartPurchase();
        }
        // Both result codes are checked on their own.
        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
            ShowRewardedAdClick();
        }
    }

    private void onSettingsResult(ActivityResult result) {
        // The counter rises on every return from settings. An interstitial is shown only when msm
        // is set, an ad is loaded and the count exceeds showIntAddIn; the count then goes back to
        // 0 and InitMMV_IS is called.
        AppState.getInstance().settingsLaunchCount++;
        if (AppState.getInstance().msm && (AppState.getInstance().mInterstitialAd != null || AppState.getInstance().tappxInterstitial != null) && AppState.getInstance().settingsLaunchCount > showIntAddIn) {
            if (AppState.getInstance().mInterstitialAd != null) {
                AppState.getInstance().mInterstitialAd.show(MapsActivity.this);
            }
            if (AppState.getInstance().tappxInterstitial != null) {
                AppState.getInstance().tappxInterstitial.show();
            }
            AppState.getInstance().settingsLaunchCount = 0;
            InitMMV_IS();
        }
        SetFocusToSettings();
    }

    private void onDeleteTrackConfirmed(File f, int index, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // No event is logged during initialization.
                if (!initialization)
                    LogEvent("ev_track", "delete");
                // A shared track must first be removed from storage, and without a connection the
                // local file is kept as well.
                String tn_a = Uri.fromFile(new File(f.getPath())).getLastPathSegment();
                if (AppState.getInstance().sharedTracks.contains(tn_a)) {
                    if (!isNetConnected) {
                        ShowToast("Can't remove shared track. No internet connection.");
                        return;
                    } else {
                        DeleteTrackFromStorage(f.getPath(), false);
                    }
                }
                // The list entry is removed only if the file is really deleted and the index is
                // valid. The whole description cache is then cleared and reloaded.
                if (f.delete() && index >= 0) {
                    tracksAdapter.list.remove(index);
                    tracksAdapter.notifyDataSetChanged();
                    AppState.getInstance().gpxFilesDescrMap.clear();
                    TrackDescriptionLoader trackDescriptionLoader = new TrackDescriptionLoader(tracksAdapter, getApplicationContext(), null);
                    trackDescriptionLoader.execute();
                }
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }
        }
    }

    private void onSharedTrackDeleted(BSProgressDialog progress_dialog, String name, boolean loadShared, Void unused) {
        Utils.HideProgressDiallog(progress_dialog);
        tracksAdapter.setShared(name, false);
        if (loadShared)
            LoadSharedGPXTracks();
    }

    private final Map<String, Circle> animationCircles;
    private final Map<String, TrackPolyline> animationCirclesOSM;

    private void onCircleAnimationUpdate(ValueAnimator animation) {

        try {
            // The animator's target must be the circle centre as a LatLng and its property name
            // the id that keys the circle; anything else throws and the frame is skipped by the
            // catch below.
            LatLng ss = (LatLng) ((ObjectAnimator) animation).getTarget();
            String tmp_id = ((ObjectAnimator) animation).getPropertyName();
            int animatedValue = (int) animation.getAnimatedValue();
            // Stroke alpha fades as the value grows: 0 gives 252, 7 gives 126, 14 gives 0, and
            // anything above 14 goes negative and is clamped to 0.
            int val = (14 - animatedValue) * 18;

            int co = Color.argb(val < 0 ? 0 : val, 255, 0, 0);

            float zoom = mMap.getCameraPosition().zoom;
            // The radius is computed at zoom 20 at most.
            if (zoom > 20f) zoom = 20f;
            // The radius grows linearly with the animated value, so a value of 0 draws a
            // zero-radius circle.
            int radius = (int) (Utils.calculateCircleRadiusMeterForMapCircle(2, ss.latitude, zoom) * animatedValue);
            // One circle per id is kept and updated on each frame instead of a new one being
            // added; a null entry is left alone and not recreated.
            if (animationCircles.containsKey(tmp_id)) {
                Circle tm = animationCircles.get(tmp_id);
                if (tm != null) {
                    tm.setStrokeColor(co);
                    tm.setCenter(ss);
                    tm.setRadius(radius);
                }
            } else {
                // The fill is fully transparent, so only the ring shows.
                int fillColor = Color.argb(0, 255, 0, 0);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.fillColor(fillColor);
                circleOptions.strokeColor(co);
                circleOptions.strokeWidth(4f);
                circleOptions.center(ss);

                circleOptions.radius(radius);
                circleOptions.zIndex(minutesToShow);

                Circle circle = mMap.addCircle(circleOptions);
                animationCircles.put(tmp_id, circle);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCircleAnimationUpdateOSM(ValueAnimator animation) {

        try {
            LatLng ss = (LatLng) ((ObjectAnimator) animation).getTarget();
            String tmp_id = ((ObjectAnimator) animation).getPropertyName();
            int animatedValue = (int) animation.getAnimatedValue();
            int val = (14 - animatedValue) * 18;
            int co = Color.argb(val < 0 ? 0 : val, 255, 0, 0);
            double zoom = osmMap.getZoomLevelDouble();
            // The zoom used for the radius stays one level below the map's maximum.
            if (zoom > osmMap.getMaxZoomLevel() - 1) zoom = osmMap.getMaxZoomLevel() - 1;
            int radius = (int) (Utils.calculateCircleRadiusMeterForMapCircle(6, ss.latitude, (float) zoom) * animatedValue);
            // One polyline per id is reused across frames, and its points are rebuilt from the
            // current centre and radius each time.
            if (animationCirclesOSM.containsKey(tmp_id)) {
                TrackPolyline tm = animationCirclesOSM.get(tmp_id);
                if (tm != null) {
                    tm.getOutlinePaint().setColor(co);
                    tm.setPoints(org.osmdroid.views.overlay.l_2.h(new tb.e_2(ss.latitude, ss.longitude), radius));
                    osmMap.postInvalidate();
                }
            } else {
                final TrackPolyline polyline = new TrackPolyline(osmMap);
                polyline.setPoints(org.osmdroid.views.overlay.l_2.h(new tb.e_2(ss.latitude, ss.longitude), radius));
                polyline.getOutlinePaint().setColor(co);
                polyline.getOutlinePaint().setStrokeWidth(4f);
                // Inserted at index 0 so it is drawn before, and so beneath, every other overlay.
                osmMap.getOverlays().add(0, polyline);
                animationCirclesOSM.put(tmp_id, polyline);
                osmMap.postInvalidate();
            }
        } catch (Exception ignored) {
        }
    }

    private void setSeekBarProgress(int progress) {
        seekBarTrack.setProgress(progress);
    }

    private void onSpeedGraphPoint(s8.g_2 g, s8.c_2 selected) {
        if (selected != null) {
            int x = (int) selected.a();
            // The selected entry's value is truncated to int, and the seek bar is set only after
            // the current callback returns.
            seekBarTrack.postDelayed(() -> setSeekBarProgress(x), 0);
        }
    }

    private void onEditTagConfirmed(Marker marker, AutoCompleteTextView text1, AutoCompleteTextView text, TrackMarker markerOSM, AutoCompleteTextView texcol_, boolean selected, DialogInterface dialog, int which) {
        marker.setTitle(text1.getText().toString());
        marker.setSnippet(text.getText().toString());
        if (markerOSM != null) {
            markerOSM.setTitle(text1.getText().toString());
            markerOSM.setSnippet(text.getText().toString());
        }
        // The text is matched against the localized colour names, ignoring case; 3 is the index
        // used when nothing matches.
        int colint = 3;
        try {
            if (texcol_.getText().toString().equalsIgnoreCase(getString(R.string.red))) {
                colint = 0;
            } else if (texcol_.getText().toString().equalsIgnoreCase(getString(R.string.yellow))) {
                colint = 1;
            } else if (texcol_.getText().toString().equalsIgnoreCase(getString(R.string.green))) {
                colint = 2;
            } else if (texcol_.getText().toString().equalsIgnoreCase(getString(R.string.purple))) {
                colint = 4;
            } else if (texcol_.getText().toString().equalsIgnoreCase(getString(R.string.white))) {
                colint = 5;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        SetTagMarkerIcon(marker, colint);
        if (markerOSM != null) {
            SetTagMarkerIconOSM(markerOSM, colint);
        }
        String tn = "";
        if (marker.getTag() != null)
            tn = marker.getTag().toString();
        // Under OSM, the OSM marker's tag takes precedence as the key.
        if (MyPropertiesLib.getInstance().IsOSM() && markerOSM != null && markerOSM.getTag() != null) {
            tn = markerOSM.getTag().toString();
        }
        selfTagsMapCol.put(tn, Utils.combineDozens(0, colint, 0));
        // An open info window is shown again so it picks up the new title and snippet.
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
        if (MyPropertiesLib.getInstance().IsOSM() && markerOSM != null && markerOSM.isInfoWindowShown()) {
            markerOSM.showInfoWindow();
        }
        if (shareTagSwitch.isChecked()) {
            SaveTagToDB(marker);
        }

        // If the tag is not selected, it becomes the tag to move and the user is asked to place
        // it; otherwise it is applied straight away.
        if (!selected) {
            this.tagToMove = marker;
            this.tagToMoveOSM = markerOSM;
        }
        UpdateTagButtonsState();
        if (!selected) {
            ShowToast(getString(R.string.moveToast));
        } else
            ApplyTag();
        pointsAdapter.notifyDataSetChanged();
    }

    private void onEditTagCancelled(Marker marker, TrackMarker markerOSM, DialogInterface dialog, int which) {
        dialog.cancel();
        // Only a tag that was just created is removed on cancel; an existing tag stays on the map.
        if (newTag) {
            Iterator<Map.Entry<String, Marker>> iter = selfTagsMap.entrySet().iterator();
            // The iterator allows removal during the loop, and only the first entry with a
            // matching tag is dropped.
            while (iter.hasNext()) {
                Map.Entry<String, Marker> it = iter.next();
                if (it.getValue().getTag() != null && it.getValue().getTag().equals(marker.getTag())) {
                    iter.remove();
                    break;
                }
            }
            pointsAdapter.removePoint(marker);
            marker.remove();
            Iterator<Map.Entry<String, TrackMarker>> iter2 = selfTagsMapOSM.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, TrackMarker> it = iter2.next();
                // With no OSM marker, no OSM entry is removed.
                if (it.getValue().getTag() != null && markerOSM != null && it.getValue().getTag().equals(markerOSM.getTag())) {
                    iter2.remove();
                    break;
                }
            }
            if (osmMap != null) {
                // Info windows are closed before the marker overlay is taken off.
                TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                osmMap.getOverlays().remove(markerOSM);
            }

        }
        // The move state is cleared on every cancel, new tag or not.
        tagToMove = null;
        tagToMoveOSM = null;
        UpdateTagButtonsState();
    }

    private void setGroupTextColor(int color) {
        if (groupTextView != null)
            groupTextView.setTextColor(color);
    }

    // Alternates the group name colour between red and the normal text colour, one second per step
    private void flashGroupNameLoop() {
        if (statusTextView != null) {
            for (int i = 0; i < 6; i++) {
                int color_tmp = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
                if (i % 2 == 0)
                    color_tmp = a0.b_2.d(getApplicationContext(), R.color.red);
                int finalColor_tmp = color_tmp;
                // This loop runs off the main thread, so each colour change is posted to the view.
                // Even steps are red and odd steps are normal, so after six steps, about six
                // seconds, it ends on the normal colour.
                statusTextView.postDelayed(() -> setGroupTextColor(finalColor_tmp), 0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    System.err.println(e.getLocalizedMessage());
                }
            }
        }
    }

    private void flashGroupNameText() {
        // The loop sleeps between steps, so it runs on its own thread to keep the UI responsive.
        new Thread(() -> flashGroupNameLoop()).start();
    }

    private void onShareTagCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ShareTagSwitch(isChecked);
    }

    private void onShareTrackCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ShareTrackSwitch(isChecked);
    }

    private void onTabChanged(String s) {
        int curr = tabHost.getCurrentTab();
        // The chosen tab is saved in the shared state, and it is the only tab drawn white.
        AppState.getInstance().slidingPanelCurrentTab = curr;
        tabHost.getTabWidget().getChildAt(curr).setBackgroundColor(Color.parseColor("#ffffff"));
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            if (i != curr) {
                tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#467fbc"));
            }
        }
        // The tag buttons on tab 1 are refreshed after 500 ms.
        if (curr == 1 && statusTextView != null)
            statusTextView.postDelayed(() -> {
                        UpdateTagButtonsState();
                    }
                    , 500);
    }

    private boolean onTabTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String current_cliked_tab_tag = tabHost.getCurrentTabTag();
            String select_cliked = (String) v.getTag();
            // The view's tag must be a non-null String. "tab1" makes the tracks list the panel's
            // scrollable view, and any other tag selects the points list.
            if (select_cliked.equals("tab1")) {
                ListView tracks_listview = this.findViewById(R.id.tracks_listview);
                sliding_layout.setScrollableView(tracks_listview);
            } else {
                ListView points_listview = this.findViewById(R.id.points_listview);
                sliding_layout.setScrollableView(points_listview);
            }

            // Tapping the current tab again toggles the panel between collapsed and anchored.
            // Tapping another tab only opens the panel when it is collapsed.
            if (current_cliked_tab_tag != null && current_cliked_tab_tag.equalsIgnoreCase(select_cliked)) {
                if (sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            } else {
                if (sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            }
        }
        // The touch is not consumed, so the tab widget still handles it and switches tabs.
        return false;
    }

    private void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            // GPS counts as lost when no self update has come within the request delay plus the
            // idle delay plus 5 s. For example, 10 s and 0 s give a limit of 15000 ms.
            int inft = requestLocationDelaySec + GetNobodyWatchingDelay();
            long currT = Utils.GetCurrentUTCTime();
            if ((currT - lastSelfTimeUpd) > ((inft) * 1000L + 5000)) {
                isGPSConnected = false;
            }
        }
        // The counts are reset on each call, so a failed status read shows 0/0.
        satellitesInFix = 0;
        satellites = 0;
        try {
            @SuppressLint("MissingPermission")
            GpsStatus status = AppState.getInstance().locationManager.getGpsStatus(null);
            if (status != null) {
                for (GpsSatellite satellite : status.getSatellites()) {
                    if (satellite.usedInFix()) {
                        satellitesInFix++;
                    }
                    satellites++;
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        // Shown as satellites used in the fix over all satellites seen, for example 7/12.
        satellitesTextView.setText(satellitesInFix + "/" + satellites);
        UpdateStatusText();
    }

}
