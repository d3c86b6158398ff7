package com.jalravia.enduro;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.wearable.DataClient;
import com.google.android.material.navigation.NavigationView;
import com.jjoe64.graphview.GraphView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;
import com.tappx.sdk.android.TappxRewardedVideo;
import com.tappx.sdk.android.TappxRewardedVideoListener;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.OutOfScreenMarkersView;
import java.util.ArrayList;
import java.util.Random;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener {

    public static int NOTIFICATION_RECORD_ID = 741023;

    private final Random random;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;

    private Activity activity;

    private AppCompatImageView beaconImageView;
    private AppCompatImageView recordImageView;
    private ImageButton myLocationButton;
    private ImageButton mapTypeButton;
    private ImageButton autozoomButton;

    private SlidingUpPanelLayout sliding_layout;
    private TrackListAdapter tracksAdapter;
    private TabHost tabHost;

    private LinearLayout dragView;

    private ImageView publicGroupIcon;
    private TextView groupTextView;
    private TextView groupTextViewTitle;
    private TextView speedTextView;
    private TextView speedTextViewUnits;
    private TextView satellitesTextView;
    private LinearLayout speedDisplayLayout;

    private PointListAdapter pointsAdapter;
    private SeekBar seekBarTrack;
    private LinearLayout seekBarTrackLL;
    private RelativeLayout graphContent;
    private GraphView graph;
    private SwitchCompat shareTagSwitch;
    private SwitchCompat shareTrackSwitch;
    private Button newTagBtn;
    private Button applyTagBtn;
    private Button editTagBtn;
    private Button removeTagBtn;
    private Button clearGPX;
    private TextView statusTextViewCap;
    private TextView statusTextView;

    private boolean makeBeep;

    private MenuItem removeAds;
    private MenuItem kmzGroup;
    private MenuItem clearKMZ;

    private Button startStopRec;

    private FrameLayout mmv;
    private OutOfScreenMarkersView acv;
    private int showIntAddIn;


    /**
     * Builds the main screen, and runs once per activity instance. Each ViewStub replaces itself
     * when inflated, so a second call would get null from findViewById for the stubs and fail on
     * inflate.
     */
    private void GetUIElements() {

        InitializeOSMMap();

        // The sliding panel layouts have to be inflated before the lookups below, because
        // findViewById only finds views from a stub's layout after it has been inflated.
        ViewStub stub1 = findViewById(R.id.layoutStub1);
        stub1.setLayoutResource(R.layout.sliding_panel2);
        stub1.inflate();

        ViewStub stub2 = findViewById(R.id.layoutStub2);
        stub2.setLayoutResource(R.layout.sliding_panel);
        stub2.inflate();

        // GUI elements
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);

        View headerLayout = navigationView.getHeaderView(0);
        statusTextViewCap = headerLayout.findViewById(R.id.statusTextViewCap);
        startStopRec = findViewById(R.id.startRec);
        clearGPX = findViewById(R.id.clearTracks);
        // The clear-tracks button starts disabled until track data is present.
        SetClearGPXEnableState(false);

        removeAds = navigationView.getMenu().findItem(R.id.removeAds);
        // Shown only while msm is set, and never on TV.
        removeAds.setVisible(AppState.getInstance().msm && !MyPropertiesLib.getInstance().isTV);

        navigationView.getMenu().findItem(R.id.user_manual).setVisible(!MyPropertiesLib.getInstance().isTV);
        navigationView.getMenu().findItem(R.id.autoRotate_switch).setVisible(!MyPropertiesLib.getInstance().isTV);

        clearKMZ = navigationView.getMenu().findItem(R.id.clearKMZ);
        // Enabled when either overlay list (the Google map one or the OSM one) holds at least one
        // entry.
        clearKMZ.setEnabled(!AppState.getInstance().KMZOverlays.isEmpty() || !AppState.getInstance().KMZOverlaysOSM.isEmpty());

        kmzGroup = navigationView.getMenu().findItem(R.id.kmz);
        // The KMZ group shows on Android versions below R (Android 11), or when
        // requestPermissionStorage is set, and never on TV.
        kmzGroup.setVisible((Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                AppState.getInstance().requestPermissionStorage) && !MyPropertiesLib.getInstance().isTV);

        statusTextView = findViewById(R.id.statusTextView);
        groupTextView = findViewById(R.id.groupTextView);
        // This view may be absent from the inflated layout. OR-ing the flag keeps the existing
        // paint flags and adds the underline.
        if (groupTextView != null) {
            groupTextView.setPaintFlags(groupTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        groupTextViewTitle = findViewById(R.id.groupTextViewTitle);
        publicGroupIcon = findViewById(R.id.publicGroupIcon);

        speedTextView = findViewById(R.id.speedTextView);
        satellitesTextView = findViewById(R.id.satellitesTextView);
        speedTextViewUnits = findViewById(R.id.speedTextViewUnits);
        speedDisplayLayout = findViewById(R.id.speedDisplayLayout);
        // On TV the speed overlay is hidden and remote-friendly controls are shown instead. The
        // zoom control appears only for the OSM map, and each control is optional in the layout.
        if (MyPropertiesLib.getInstance().isTV) {
            speedDisplayLayout.setVisibility(View.GONE);
            LinearLayout layout = findViewById(R.id.tvMapMoveCtrl);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            layout = findViewById(R.id.tvOSMZoomCtrl);
            if (layout != null && MyPropertiesLib.getInstance().IsOSM()) {
                layout.setVisibility(View.VISIBLE);
            }
            layout = findViewById(R.id.tvMarkerSelCtrl);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }

        beaconImageView = findViewById(R.id.beaconImageView);
        recordImageView = findViewById(R.id.recordImageView);
        myLocationButton = findViewById(R.id.myLocationButton);
        mapTypeButton = findViewById(R.id.mapTypeButton);
        autozoomButton = findViewById(R.id.autozoomButton);

        newTagBtn = findViewById(R.id.newTagBtn);
        applyTagBtn = findViewById(R.id.applyTagBtn);
        editTagBtn = findViewById(R.id.editTagBtn);
        removeTagBtn = findViewById(R.id.removeTagBtn);

        shareTagSwitch = findViewById(R.id.shareTagSwitch);
        dragView = findViewById(R.id.dragView);
        // Made invisible rather than GONE, so it still keeps its space in the layout.
        if (MyPropertiesLib.getInstance().isTV) {
            dragView.setVisibility(View.INVISIBLE);
        }

        shareTagSwitch.setOnCheckedChangeListener((compoundButton, b) -> onShareTagCheckedChanged(compoundButton, b));

        shareTrackSwitch = findViewById(R.id.shareTrackSwitch);
        if (shareTrackSwitch != null)
            shareTrackSwitch.setOnCheckedChangeListener((compoundButton, b) -> onShareTrackCheckedChanged(compoundButton, b));

        // Runs after the share-tag listener is attached, so the buttons reflect the initial state.
        UpdateTagButtonsState();

        seekBarTrack = findViewById(R.id.seekBarTrack);
        seekBarTrackLL = findViewById(R.id.seekBarTrackLL);
        graph = findViewById(R.id.graph);
        graphContent = findViewById(R.id.graphContent);
        SetGraphProps();

        // Passing null puts the seek bar, track values and graphs into their empty state before
        // any track is selected.
        SetSeekBarTrackData(null);
        FillTrackParameterValues(null, null);

        ClearGraphs();
        UpdateShareTrackButtonState();

        sliding_layout = findViewById(R.id.sliding_layout);

        ListView tracksList = findViewById(R.id.tracks_listview);
        TextView tracksListTitle = findViewById(R.id.listTitle);
        // Creates the shared track list on first use, so the adapter never receives null.
        if (AppState.getInstance().tracksList == null) {
            AppState.getInstance().tracksList = new ArrayList<>();
        }
        tracksAdapter = new TrackListAdapter(AppState.getInstance().tracksList, this, tracksList, tracksListTitle);
        tracksList.setAdapter(tracksAdapter);

        ListView pointsList = findViewById(R.id.points_listview);
        // The points list starts empty. Points are filled in later.
        pointsAdapter = new PointListAdapter(new ArrayList<>(), this, pointsList);
        pointsList.setAdapter(pointsAdapter);

        acv = findViewById(R.id.outOfScreenMarkersView);
    }

    static boolean isMakeBeep(MapsActivity activity) {
        return activity.makeBeep;
    }

    static void triggerLocUpdateDelayed3(MapsActivity activity) {
        activity.RequestLocUpdateDelayed3();
    }

    private void HideNotificationBeacon() {
        NotificationManager MyNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This must match the ID used when the beacon notification was posted. It is kept distinct
        // from NOTIFICATION_RECORD_ID, so each notification can be cancelled on its own.
        MyNotificationManager.cancel(741022);
    }

    private void HideNotificationRecord() {
        // Failures are only logged, so hiding the notification never interrupts the caller.
        try {
            NotificationManager MyNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            MyNotificationManager.cancel(NOTIFICATION_RECORD_ID);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    public static void dispatchGpxFilesListUpdated(MapsActivity activity, String status) {
        activity.onGpxFilesListUpdated(status);
    }

    static ImageButton getMapTypeButton(MapsActivity activity) {
        return activity.mapTypeButton;
    }

    static void triggerLocationUpdate(MapsActivity activity) {
        activity.RequestLocationUpdate();
    }

    private void InitMMV() {
        // Ads load only while msm is set, and never on TV.
        if (AppState.getInstance().msm && !MyPropertiesLib.getInstance().isTV) {
            // Initialize the Mobile Ads SDK.
            // google ads
            try {
                // The Mobile Ads SDK is initialized before any banner is requested. If the layout
                // has no mmv container, no banner is created.
                MobileAds.initialize(this.getApplicationContext());
                mmv = findViewById(R.id.mmv);
                if (mmv != null) {
                    CreateTappx();
                    ShowAdmob();
                }
            } catch (Exception e)
            {
                // Ad setup errors are logged and swallowed, so the map still starts without ads.
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void InitMMV_IS() {
        if (MyPropertiesLib.getInstance().isTV) {
            return;
        }

        if (AppState.getInstance().msm) {
            try {
                // AdMob is tried first. Tappx is the fallback only when AdMob fails and showTappx
                // is set.
                InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                AppState.getInstance().mInterstitialAd = null;
                                if (AppState.getInstance().showTappx) {
                                    // call Tappx too
                                    AppState.getInstance().tappxInterstitial = new TappxInterstitial(getActivityContext(MapsActivity.this), "YOUR_TAPPX_APP_KEY");
                                    // Auto-show is off, so the ad is only loaded here and shown
                                    // later on request.
                                    AppState.getInstance().tappxInterstitial.setAutoShowWhenReady(false);

                                    TappxInterstitialListener listener = new TappxInterstitialListener() {
                                        @Override
                                        public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
                                            AppState.getInstance().tappxInterstitial = null;
                                            // After a Tappx failure, a new attempt is posted on
                                            // the anchor view 30000 ms (30 s) later. No ad is held
                                            // in the meantime.
                                            getAnchorView(MapsActivity.this).postDelayed(() -> retryInterstitialAd(MapsActivity.this), 30000);
                                        }

                                        @Override
                                        public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialShown(TappxInterstitial tappxInterstitial) {

                                        }
                                    };

                                    AppState.getInstance().tappxInterstitial.setListener(listener);
                                    AppState.getInstance().tappxInterstitial.loadAd();
                                }
                            }

                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // The interstitialAd reference will be null until
                                // an ad is loaded.
                                AppState.getInstance().mInterstitialAd = interstitialAd;
                                // Once AdMob succeeds, any Tappx fallback is dropped, so only one
                                // interstitial source is kept.
                                AppState.getInstance().tappxInterstitial = null;
                            }
                        });

                // Gives a value from 1 to 3 (nextInt(3) returns 0–2). It is set as soon as loading
                // is requested, not when an ad arrives.
                showIntAddIn = random.nextInt(3) + 1;
            } catch (Exception e)
            {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void InitMMV_Rewarded() {
        if (!MyPropertiesLib.getInstance().isTV) {
            // Needs both msm and showRewardedAd. Unlike the interstitial, the Tappx fallback here
            // does not depend on showTappx.
            if (AppState.getInstance().msm && AppState.getInstance().showRewardedAd) {
                try {
                    RewardedAd.load(this, "YOUR_ADMOB_REWARDED_UNIT_ID", new AdRequest.Builder().build(),
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    AppState.getInstance().mRewardedAd = null;
                                    AppState.getInstance().mRewardedTappx = new TappxRewardedVideo(getActivityContext(MapsActivity.this), "YOUR_TAPPX_APP_KEY");
                                    AppState.getInstance().mRewardedTappx.setAutoShowWhenReady(false);

                                    TappxRewardedVideoListener listener = new TappxRewardedVideoListener() {
                                        @Override
                                        public void onRewardedVideoCompleted(TappxRewardedVideo tappxRewardedVideo) {
                                            // give reward
                                            LogEvent("ev_rewarded_ad", "tappx", "got");
                                            // Completing the video grants premium from the current
                                            // time and clears msm, then invokeSetMsmFr applies the
                                            // change to the activity.
                                            AppState.getInstance().rewardedPremium = true;
                                            AppState.getInstance().reawardedPremiumTimeStart = System.currentTimeMillis();
                                            AppState.getInstance().msm = false;

                                            invokeSetMsmFr(MapsActivity.this);
                                        }

                                        @Override
                                        public void onRewardedVideoLoaded(TappxRewardedVideo tappxRewardedVideo) {
                                            // ad received
                                        }

                                        @Override
                                        public void onRewardedVideoLoadFailed(TappxRewardedVideo tappxRewardedVideo, TappxAdError tappxAdError) {
                                            // no ad received - retry
                                            AppState.getInstance().mRewardedTappx = null;
                                            // On a Tappx failure, callInitMMVRewarded is posted
                                            // 30000 ms (30 s) later, and no rewarded ad is held
                                            // meanwhile.
                                            getAnchorView(MapsActivity.this).postDelayed(() -> callInitMMVRewarded(MapsActivity.this), 30000);
                                        }

                                        @Override
                                        public void onRewardedVideoStart(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoClosed(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoClicked(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoPlaybackFailed(TappxRewardedVideo tappxRewardedVideo) {

                                        }
                                    };

                                    AppState.getInstance().mRewardedTappx.setListener(listener);
                                    AppState.getInstance().mRewardedTappx.loadAd();
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                    // The rewarded reference will be null until
                                    // an ad is loaded.
                                    AppState.getInstance().mRewardedAd = rewardedAd;
                                    // Keeps only one rewarded source: a loaded AdMob ad replaces
                                    // any Tappx fallback.
                                    AppState.getInstance().mRewardedTappx = null;
                                }
                            });
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Must run after GetUIElements, because it uses sliding_layout, which is assigned there.
     */
    private void InitTabs() {
        tabHost = findViewById(R.id.tabHost);
        // A TabHost found by ID has to be set up before tabs are added to it.
        tabHost.setup();

        setNewTab(tabHost, "tab1", R.string.trackData, R.id.tab1);
        setNewTab(tabHost, "tab2", R.string.points, R.id.tab2);

        // Only the first tab gets the white background at start.
        tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#ffffff"));
        tabHost.setOnTabChangedListener(s -> onTabChanged(s));

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Each tab header gets the same touch handler. The loop covers every child, so adding
            // more tabs needs no change here.
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener((view, motionEvent) -> onTabTouch(view, motionEvent));
        }


        // Listener for sliding panel
        sliding_layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // The slide offset v runs from 0 when collapsed to 1 when expanded, so these
                // controls fade out as the panel opens. For example, v = 0.25 gives alpha 0.75.
                getMapTypeButton(MapsActivity.this).setAlpha(1 - v);
                getAutozoomButton(MapsActivity.this).setAlpha(1 - v);
                getDragView(MapsActivity.this).setAlpha(1 - v);
                getAnchorView(MapsActivity.this).setAlpha(1 - v);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // The map type button is removed only when the panel is fully expanded. Every
                // other state shows it again.
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    getMapTypeButton(MapsActivity.this).setVisibility(View.GONE);
                } else {
                    getMapTypeButton(MapsActivity.this).setVisibility(View.VISIBLE);
                }

                // Saved to AppState so the panel state can be restored when the activity is
                // rebuilt.
                AppState.getInstance().panelState = getSlidingLayout(MapsActivity.this).getPanelState();
            }
        });

        // Restores the last selected tab kept in AppState.
        tabHost.setCurrentTab(AppState.getInstance().slidingPanelCurrentTab);

        // Reapplies the saved panel state after the slide listener is attached.
        sliding_layout.setPanelState(AppState.getInstance().panelState);
    }


}
