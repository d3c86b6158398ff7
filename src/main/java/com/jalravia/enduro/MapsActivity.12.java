package com.jalravia.enduro;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import c0.k_2;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.database.b_2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalravia.enduro.lib.GPXWriter;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import m2.d_2;
import m2.h_2;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener {
    private GoogleMap mMap;
    private Marker selfMarker;
    private TrackMarker selfMarkerOSM;
    private String storagePath;
    private Context appContext;
    private String currentTrackPath;
    private Marker selectedTag;
    private SwitchCompat shareTagSwitch;
    private SwitchCompat shareTrackSwitch;
    private FrameLayout mmv;
    private String gpxFolder;
    private int iconSize;
    private String CurrentDeviceName;
    private TextView statusTextView;
    private Activity activity;
    private AdView adView;
    private boolean adViewWasRemoved = false;
    private boolean initialization;
    private GPXWriter gpxWriter;
    private StatsValue trackDescrSV;
    private boolean shareTagSet;
    private boolean shareBtnSelection;
    private PointListAdapter pointsAdapter;
    private boolean isNetConnected;

    public static int NOTIFICATION_RECORD_ID = 741023;

    private BillingClient billingClient;
    private final h_2 purchasesUpdatedListener;

    /**
     * Updates both the map marker and the point list entry with the same resource ID, so the two
     * stay in step.
     */
    private void SetTagMarkerIcon(Marker marker, Integer id) {
        int ID = Utils.GetTagMarkerID(id);
        marker.setIcon(Utils.GetScaledBitmapFromResource(MapsActivity.this, ID, iconSize));
        pointsAdapter.setPointIcon(marker, ID);
    }

    private void SetTagMarkerIconOSM(TrackMarker marker, Integer id) {
        int ID = Utils.GetTagMarkerID(id);
        marker.setIcon(k_2.e(getResources(), ID, null));
    }

    private void SetWindowProps() {
        // Immersive sticky hides the status and navigation bars; a swipe shows them only for a
        // moment. The layout flags keep content laid out as if the bars were absent, so the map
        // does not jump when they reappear.
        getWindow().getDecorView().setSystemUiVisibility( // hide nav bar
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setFlags(512, 512);
    }

    private void ShareDeepLink(String Link) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_message) + System.lineSeparator() + Link);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shareLink)));
    }

    private void ShareGPXTrack(@NonNull File file) {
        if (PermissionUtils.CheckStoragePermissionsRead(MapsActivity.this)) {
            // No event is logged while initialization is set.
            if (!initialization)
                LogEvent("ev_track", "share");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");

            // The authority must match the FileProvider declared for the app. The file must lie
            // under one of its configured paths, or getUriForFile throws; this call is outside the
            // try.
            Uri contentUri = FileProvider.getUriForFile(appContext, "com.jalravia.enduro.provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share) + " " + file.getName()));
            } catch (android.content.ActivityNotFoundException anfe) {
                ShowToast(getResources().getString(R.string.noShareApp));
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }
        }
    }

    private void SharePoint(Marker marker) {
        if (!initialization)
            LogEvent("ev_tag", "share");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareBody = marker.getTitle() + System.lineSeparator();

        // The snippet line is added only when the snippet is non-empty.
        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty())
            shareBody += marker.getSnippet() + System.lineSeparator();

        shareBody += marker.getPosition() + System.lineSeparator();

        // Coordinates go in as raw doubles: latitude 48.1 and longitude 11.5 give
        // "...query=48.1,11.5".
        shareBody += "https://www.google.com/maps/search/?api=1&query=" + String.valueOf(marker.getPosition().latitude) + "," + String.valueOf(marker.getPosition().longitude);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharePoint)));
        } catch (ActivityNotFoundException anfe) {
            ShowToast(getResources().getString(R.string.noShareApp));
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void ShareTagSwitch(boolean wantShare) {
        // Acts only with a selected tag and a network connection, and not while the switch is
        // being reset in code.
        if (selectedTag != null && isNetConnected && !shareTagSet) {
            if (wantShare) {
                // Tags cannot be shared into a public group. The switch is turned back off
                // instead.
                if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
                    ShowToast(getString(R.string.shareDisabled));
                    // The flag is raised around setChecked so any call back into this method while
                    // the switch is reset fails the !shareTagSet check and does nothing.
                    shareTagSet = true;
                    shareTagSwitch.setChecked(false);
                    shareTagSet = false;
                    return;
                }
            }
            try {
                if (wantShare) {
                    SaveTagToDB(selectedTag);
                    ShowToast(getString(R.string.sharedVisibilityToast, 12L));
                } else {
                    // Unsharing visits every group reference except public ones and acts on the
                    // child keyed by the marker's tag. A marker with no tag is skipped in every
                    // group.
                    for (Map.Entry<String, b_2> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                        if (Utils.isGroupPablic(entry.getKey()))
                            continue;

                        if (selectedTag.getTag() != null)
                            entry.getValue().r(selectedTag.getTag().toString()).v();
                    }
                }
            } catch (Exception err) {
                System.err.println(err.getLocalizedMessage());
            }
        }
    }

    private void ShareTrackSwitch(boolean wantShare) {
        // Set while the switch is reset in code, so the resulting call back into this method
        // returns at once.
        if (shareBtnSelection) return;
        if (wantShare) {
            // Tracks cannot be shared in public or multiple groups.
            if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID) || Utils.isGroupMultiple(MyPropertiesLib.getInstance().CurrentGroupID)) {
                ShowToast(getString(R.string.shareDisabled));
                // Same re-entry guard as in ShareTagSwitch; the flag is cleared right after the
                // switch is unchecked.
                shareBtnSelection = true;
                shareTrackSwitch.setChecked(false);
                shareBtnSelection = false;
            } else if (AppState.getInstance().sharedTracks.size() >= AppState.getInstance().maxTracksToUpload) {
                ShowToast(getResources().getString(R.string.visibleGroupTracksLimit));
                shareBtnSelection = true;
                shareTrackSwitch.setChecked(false);
                shareBtnSelection = false;
            } else
                SaveTrackToStorage(currentTrackPath);
        } else
            DeleteTrackFromStorage(currentTrackPath, true);
    }

    private void ShowAdmob() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        mmv.addView(adView);
        // Cleared because the new ad view has just been added to mmv.
        adViewWasRemoved = false;

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A failed load falls back to the Tappx banner, if one exists.
                if (getTappxBanner(MapsActivity.this) != null)
                    getTappxBanner(MapsActivity.this).loadAd();
            }

            @Override
            public void onAdLoaded() {
                // On load, every other child of mmv is replaced by this ad view. This happens only
                // while msm is set.
                if (AppState.getInstance().msm) {
                    getMmv(MapsActivity.this).removeAllViews();
                    getMmv(MapsActivity.this).addView(getAdView(MapsActivity.this));
                    MapsActivity.setAdViewWasRemoved(MapsActivity.this, false);
                    getMmv(MapsActivity.this).setVisibility(View.VISIBLE);
                    if (SlidingUpPanelLayout.PanelState.EXPANDED == getSlidingLayout(MapsActivity.this).getPanelState()) {
                        getSlidingLayout(MapsActivity.this).refreshDrawableState();
                    }
                }
            }
        });
        adView.loadAd(GetAdRequest());
    }

    private void ShowAgreement() {
        // TV devices never see the agreement dialog.
        if (!MyPropertiesLib.getInstance().isTV) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .r(R.string.disclos)
                    .g(R.string.disclosure)
                    .n(R.string.accept, (d, w) -> onAgreementAccepted(d, w))
                    .j(R.string.cancel, (d, w) -> onAgreementDeclined(d, w))
                    .a();
            alert.show();

            // The message view exists only after show(), so the lookup has to follow it.
            // LinkMovementMethod makes links in the disclosure text clickable.
            TextView textView = (TextView)alert.findViewById(android.R.id.message);
            if (textView != null)
                textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void ShowBatteryOptimizationSettings() {
        if (!MyPropertiesLib.getInstance().isTV) {
            // On first start an explanation is shown first. Later starts go straight to the system
            // request.
            if (IsFirstStart()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.r(R.string.important);
                builder.g(R.string.powerSaveMessage).d(false).n(R.string.ok, (d, w) -> onPowerSaveMessageConfirmed(d, w));

                AlertDialog powerSaveMsgDlg = builder.a();
                powerSaveMsgDlg.show();

                // Handler() binds to the current thread's looper, so this must run on the UI
                // thread.
                Handler handler = new Handler();
                Button okButton = powerSaveMsgDlg.i(AlertDialog.BUTTON_POSITIVE);
                // The OK button stays hidden for 3000 ms so the message cannot be dismissed at
                // once.
                okButton.setVisibility(View.INVISIBLE);
                handler.postDelayed(() -> okButton.setVisibility(View.VISIBLE), 3000);
            } else
                ShowBatteryOptimizationSettings2();
        }
    }

    private void ShowBatteryOptimizationSettings2() {
        try {
            Intent intent = new Intent();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();

            // Asks only when the app is not already exempt. The resolveActivity check avoids
            // ActivityNotFoundException on devices that lack this settings screen.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));

                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            }
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void ShowGPSDataInfo(int Dialog, int ID) {
        // Once the info dialog has been shown, the request runs directly by dialog code: 1, 2 or
        // 3. Any other code does nothing.
        if (IsGPSInfoDialogShown()) {
            if (Dialog == 1)
                RequestAllPermissions();
            else if (Dialog == 2)
                RequestBeaconPermissions();
            else if (Dialog == 3) {
                RequestPermissionsRoutRecord(ID);
            }
            return;
        }

        new AlertDialog.Builder(this)
                .g(R.string.gps_background_info)
                .n(R.string.ok, (d, w) -> onGPSDataInfoConfirmed(Dialog, ID, d, w))
                .j(R.string.do_not_show_again, (d, w) -> onGPSDataInfoDoNotShowAgain(Dialog, ID, d, w))
                .a()
                .show();
    }

    private void ShowLocationSettings() {
        // From Android R the permissions are requested directly. The result arrives with request
        // code 110.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            requestPermissions(PermissionUtils.GetGPSPermissionsStringArray(), 110);
        else if (!MyPropertiesLib.getInstance().isTV) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.g(R.string.gps_warning)
                    .d(true)
                    .n(R.string.settings, (d, w) -> onLocationSettingsOpen(d, w))
                    .j(R.string.cancel, (d, w) -> onLocationSettingsCancel(d, w));
            AlertDialog alert = builder.a();
            alert.show();
        }
    }

    private void ShowMobileDataSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.g(R.string.mobile_data_warning)
                .d(true)
                .n(R.string.settings, (d, w) -> onMobileDataSettingsOpen(d, w))
                .j(R.string.cancel, (d, w) ->
                {
                    d.cancel();
                });
        AlertDialog alert = builder.a();
        alert.show();
    }

    private void ShowNotificationBeacon() {
        // Runs only below Android O. NotificationCompat ignores the channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;

        String channelId = "ETGPSLocationServiceBe";
        String strTitle = getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);

        Notification notification;
        NotificationManager manager;
        manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId);
        mBuilder.v(R.drawable.baseline_sensors_24);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher));
        mBuilder.e(true);
        mBuilder.setStyle(new NotificationCompat.c_2().h(strTitle));
        mBuilder.j(getApplicationContext().getResources().getText(R.string.app_name) + ": " + getApplicationContext().getResources().getText(R.string.beacon_on));
        mBuilder.k(4);

        Intent intent = new Intent(this, MapsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MapsActivity; the
        // record notification uses the same one. FLAG_IMMUTABLE is required from Android S.
        mBuilder.h(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        notification = mBuilder.b();
        // Assigning flags replaces any flags the builder set. The notification becomes ongoing and
        // cannot be cleared by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Uses an ID different from NOTIFICATION_RECORD_ID so beacon and record notifications can
        // show together. Posting again with the same ID replaces the notification.
        manager.notify(741022, notification);
    }

    private void ShowNotificationRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;

        try {
            String strTitle = getString(R.string.recording_track);
            String channelId = "ETGPSLocationServiceRec";

            NotificationManager manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            // The builder is kept in AppState so the notification can be rebuilt and updated with
            // the same settings.
            AppState.getInstance().mBuilder = new NotificationCompat.Builder(this, channelId);

            AppState.getInstance().mBuilder.v(R.mipmap.ic_start_record);
            AppState.getInstance().mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
            AppState.getInstance().mBuilder.e(true);
            AppState.getInstance().mBuilder.setStyle(new NotificationCompat.c_2().h(strTitle));
            AppState.getInstance().mBuilder.j(getApplicationContext().getResources().getText(R.string.app_name) + ": " + getApplicationContext().getResources().getText(R.string.record_on));
            AppState.getInstance().mBuilder.s(true);
            AppState.getInstance().mBuilder.r(false);

            AppState.getInstance().mBuilder.k(4);

            Intent intent = new Intent(this, MapsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            AppState.getInstance().mBuilder.h(pendingIntent);

            Notification notification = AppState.getInstance().mBuilder.b();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            manager.notify(NOTIFICATION_RECORD_ID, notification);
        } catch (Exception err) {
            System.err.println(err.getLocalizedMessage());
        }
    }

    private void ShowPowerSaveSettings() {
        if (!MyPropertiesLib.getInstance().isTV) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.g(R.string.powerSaverWarning).d(false).n(R.string.ok, (d, w) -> onPowerSaverWarningConfirmed(d, w));
                builder.a().show();
            }
        }
    }

    private void ShowToast(String Msg) {
        // No message appears once the activity is finishing.
        if (!isFinishing())
            try {
                if (statusTextView != null) {
                    // Posting to the view runs showStatusMessage on the UI thread, even when
                    // called from another thread. Without the status view, a toast on the
                    // application context is used.
                    statusTextView.postDelayed(() -> showStatusMessage(Msg), 0);
                } else
                    Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
            } catch (Exception err) {
                System.err.println(err.getLocalizedMessage());
            }
    }

    private void StartAppAliveService() {
        try {
            // The service is not started while the screen is on. It starts only when a GPX path is
            // set or the beacon is on.
            if (MyPropertiesLib.getInstance().isScreenOn)
                return;

            if (MyPropertiesLib.getInstance().gpxFilePath != null || MyPropertiesLib.getInstance().isBeaconOn) {
                RunIsAliveTimer();
                if (!MyPropertiesLib.getInstance().isServiceRunning) {
                    MyPropertiesLib.getInstance().gpsLocationServiceIntent = new Intent(getBaseContext(), GPSLocationService.class);
                    // From Android O a background app must use startForegroundService.
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                        startService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                    else
                        startForegroundService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                }
            }
        } catch (Exception err) {
            ShowToast(err.getMessage());
        }
    }

    private void StartGPXRecord() {
        // On Android R and later, unless storage permission is being requested, tracks are written
        // to storagePath.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && !AppState.getInstance().requestPermissionStorage)
            gpxFolder = storagePath;
        if (gpxWriter == null)
            gpxWriter = new GPXWriter();
        String error = gpxWriter.StartGPXRecord(CurrentDeviceName, gpxFolder, "ET");
        // An empty error string means the record started. On failure the path, stats preferences,
        // recording string and description are all reset.
        if (!error.isEmpty()) {
            ShowToast(error);
            MyPropertiesLib.getInstance().gpxFilePath = null;
            gpxWriter.ResetStatPrefs(appContext);
            MyPropertiesLib.getInstance().recordingStr = null;
            trackDescrSV = null;
            ClearGPXPath();
        } else {
            trackDescrSV = null;
            MyPropertiesLib.getInstance().wantUpdateLocListener = true;
            Utils.SaveGpxFilePathToPref(appContext);
            if (MyPropertiesLib.getInstance().gpxFilePath != null) {
                if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                    if (!selfMarker.isInfoWindowShown()) selfMarker.showInfoWindow();
                    // Google Maps uses zoom 12; the OSM view uses 14.0.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfMarker.getPosition(), 12));
                }
                if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                    if (!selfMarkerOSM.isInfoWindowShown()) selfMarkerOSM.showInfoWindow();
                    AnimateCameraOSM(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), 14.0);
                }
                FillTrackParameterValues(new File(MyPropertiesLib.getInstance().gpxFilePath).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }
        UpdateRecordBtnState();
        UpdateStatusText();
    }

    private void StartPurchase() {
        // Purchases run only while msm is set.
        if (!AppState.getInstance().msm)
            return;

        // The client is built once and reused on later purchase attempts.
        if (billingClient == null)
            billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().b().a())
                    .a();

        billingClient.startConnection(new d_2() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .b("enduro.tracker.annual.adfree")
                                    .c("subs")
                                    .build()
                    );

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    MapsActivity.getBillingClient(MapsActivity.this).queryProductDetailsAsync(queryProductDetailsParams, (d, h) ->
                    {
                        List<ProductDetails> prDet = h.a();
                        // An empty result starts no billing flow.
                        if (prDet.isEmpty())
                            return;

                        for (ProductDetails sk : prDet) {
                            if (sk.c().equalsIgnoreCase("enduro.tracker.annual.adfree")) {
                                List<BillingFlowParams.ProductDetailsParams> extractList = new ArrayList<>();
                                // One ProductDetailsParams is added per subscription offer. With
                                // no offer details, the flow is launched with an empty list.
                                if (sk.e() != null) {
                                    for (ProductDetails.e_2 stoff : sk.e()) {
                                        String offerToken = stoff.a();
                                        extractList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(sk).setOfferToken(offerToken).build());
                                    }
                                }

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(extractList)
                                        .build();

                                MapsActivity.getBillingClient(MapsActivity.this).launchBillingFlow(getActivity(MapsActivity.this), billingFlowParams);
                            }
                        }
                    });

                } else
                    invokeShowToast(MapsActivity.this, "Billing service unavailable on device.");
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

}
