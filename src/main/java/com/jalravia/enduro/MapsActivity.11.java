package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.jjoe64.graphview.GraphView;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.GAMessage;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Tag;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map screen that drives either Google Maps or osmdroid. Most marker state is kept twice, once per
 * map type, and each method picks the branch from MyPropertiesLib.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    //region PROPERTIES
    private String CurrentDeviceID;
    private Activity activity;
    private Context appContext;
    private Button clearGPX;
    private GraphView graph;
    private RelativeLayout graphContent;
    private com.google.firebase.database.b_2 groupMessageFirebaseRef;
    private FrameLayout mmv;
    private MapView osmMap;
    private MenuItem removeAds;
    private SeekBar seekBarTrack;
    private LinearLayout seekBarTrackLL;
    private TextView statusTextView;
    private String CurrentDeviceName;
    private boolean ignoreSettingUpdate;
    /**
     * Markers keyed by a string id. SelectMarker walks the values in HashMap iteration order,
     * which is not insertion order.
     */
    private final Map<String, Marker> markersMap = new HashMap<>();
    private final Map<String, TrackMarker> markersMapOSM = new HashMap<>();
    /**
     * Index of the next marker SelectMarker will show. It may step one past either end and is
     * wrapped on the following call.
     */
    private int markerInd;
    private int selectedMarkerInd;
    private Marker seekBarMarker;
    private TrackMarker seekBarMarkerOSM;
    private List<Location> gpxListCur;
    /**
     * Shares its keys with selfTagsMapCol. SaveTagsToPreferences looks up each marker's color by
     * the same id.
     */
    public Map<String, Marker> selfTagsMap = new HashMap<>();
    public Map<String, Integer> selfTagsMapCol = new HashMap<>();
    //endregion

    //region UTILS
    private void SaveTagsToPreferences() {
        try {
            List<Tag> tagsList = new ArrayList<>();
            // Writes the whole tag list every time, so the saved JSON replaces the previous list
            // instead of merging with it.
            for (Map.Entry<String, Marker> entry : selfTagsMap.entrySet())
            {
                String markerId = entry.getKey();
                Marker marker = entry.getValue();
                // Null when a marker has no color entry. The Tag is still written, with a null
                // color.
                Integer colorTag = selfTagsMapCol.get(markerId);

                tagsList.add(new Tag(markerId,marker.getTitle(),marker.getSnippet(),marker.getPosition().latitude,marker.getPosition().longitude,colorTag));
            }

            SharedPreferences sharedPreferences = getSharedPreferences("tags", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String json = new Gson().toJson(tagsList);
            editor.putString("TagsList", json);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception ex)
        {
            System.err.println(ex.getLocalizedMessage());
        }

        // Outside the try, so the wear sync runs even when building or saving the JSON failed.
        Utils.ReadSharedPreferencesAndSendToWear(this);
    }

    // Shows the info window of the current marker and moves on to the following one (or the preceding one when isPrevious is set)
    private void SelectMarker(boolean isPrevious) {
        if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
            // Wrap first, so an index left out of range by the last step or by markers being
            // removed becomes valid again. With an empty map it becomes -1 and the range check
            // below skips everything.
            if (markerInd < 0) {
                markerInd = markersMap.values().toArray().length - 1;
            }
            if (markerInd >= markersMap.values().toArray().length) {
                markerInd = 0;
            }

            if (markerInd >= 0 && markersMap.values().toArray().length > markerInd) {
                Marker marker = (Marker) markersMap.values().toArray()[markerInd];
                if (marker != null) {
                    marker.showInfoWindow();

                    // Records the index actually shown, before markerInd moves on to its
                    // neighbour.
                    selectedMarkerInd = markerInd;
                    if (!isPrevious) {
                        markerInd++;
                    } else {
                        markerInd--;
                    }
                }
            }
        }

        if(MyPropertiesLib.getInstance().IsOSM()) {
            if (markerInd < 0) {
                markerInd = markersMapOSM.values().toArray().length - 1;
            }
            if (markerInd >= markersMapOSM.values().toArray().length) {
                markerInd = 0;
            }

            if (markerInd >= 0 && markersMapOSM.values().toArray().length > markerInd) {
                TrackMarker marker = (TrackMarker) markersMapOSM.values().toArray()[markerInd];
                if (marker != null) {
                    marker.showInfoWindow();
                    selectedMarkerInd = markerInd;
                    // On osmdroid the info window alone is not enough; the marker goes through the
                    // same path as a user tap.
                    OSMMarkerClicked(marker);
                    if (!isPrevious) {
                        markerInd++;
                    } else {
                        markerInd--;
                    }
                }
            }
        }
    }

    private void SetGraphProps() {
        // Returns quietly when the graph view has not been bound yet.
        if(graph==null)
            return;

        try {
            graph.getViewport().G(true);
            graph.getViewport().E(true);

            graph.getViewport().H(false);
            graph.getViewport().F(false);

            graph.getGridLabelRenderer().R(0);
            graph.getGridLabelRenderer().N(com.jjoe64.graphview.c_2.b_2.NONE);
            graph.getGridLabelRenderer().Q(0);
            graph.getGridLabelRenderer().O(false);
            graph.getGridLabelRenderer().S(false);
        } catch (Exception ex) {
            ShowToast(ex.getLocalizedMessage());
        }
    }


    //endregion

    private void SendGroupActivatedMessage(String GroupName, String CurrentDeviceName, String CurrentDeviceID) {
        // Public groups never get an activation message.
        if (!Utils.isGroupPablic(GroupName)) {

            try {
                String gr = Utils.encrypt(GroupName);
                // The message is pushed only when encryption gives a non-empty group name.
                if (!gr.isEmpty()) {
                    groupMessageFirebaseRef.u().w(new GAMessage(GroupName, CurrentDeviceName, CurrentDeviceID, gr, Utils.getPseudoId()));
                }
            } catch (Exception e2) {
                ShowToast(e2.getLocalizedMessage());
            }
        }
    }

    //region SERVICES
    private boolean ServicesAvailable() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int result = apiAvailability.isGooglePlayServicesAvailable(this);
            // Any result other than ConnectionResult.SUCCESS (0) shows the dialog. Its only button
            // ends the whole process.
            if (result != 0) {
                androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(this);
                builder
                        .g(R.string.playServicesWaring)
                        .d(false)
                        .n(R.string.exitBtn, (dialogInterface, i) -> {
                            System.exit(0);
                        });

                androidx.appcompat.app.c_2 alertDialog = builder.a();
                alertDialog.show(); // Display the dialog

                // False only when the dialog was shown. A failure inside the check itself falls
                // through and counts as available.
                return false;
            }
        } catch (Exception ignored) {

        }
        return true;
    }
    //endregion

    private void SetAgreementAccepted() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("agreementAccepted", true);
        edit.apply();
    }

    private void SaveTrackToStorage(String filePath)
    {
        // The dialog is handed to both upload callbacks, and the catch below hides it when the
        // upload cannot even start.
        BSProgressDialog progressDialog = Utils.ShowProgressDiallog(appContext,"", getResources().getString(R.string.pleaseWait));
        try {
            String group = Utils.GetFirstGroup();

            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("Tracks/"+group);
            Uri file = Uri.fromFile(new File(filePath));
            String fileName = file.getLastPathSegment();
            StorageReference child = storageReference.child(fileName);
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setCustomMetadata("DeviceID", CurrentDeviceID)
                    .setCustomMetadata("UserName", CurrentDeviceName)
                    .setCustomMetadata("Group", Utils.encrypt(group))
                    .setCustomMetadata("UserPsId", Utils.getPseudoId()).build();

            child.putFile(file, metadata)
                    .addOnSuccessListener(result -> onTrackUploaded(progressDialog, fileName, result))
                    .addOnFailureListener(exception -> onTrackUploadFailed(progressDialog, exception));
        }catch (Exception ex){
            Utils.HideProgressDiallog(progressDialog);
            ShowToast(ex.getLocalizedMessage());
        }
    }

    private void SetFocusToSettings() {
        // On TV the settings button gets focus so D-pad navigation has a starting point.
        if (MyPropertiesLib.getInstance().isTV) {
            ImageButton settingsButton = findViewById(R.id.settingsButton);
            if(settingsButton!=null) {
                // requestFocus() fails in touch mode unless the view is focusable in touch mode,
                // so this must come first.
                settingsButton.setFocusableInTouchMode(true);
                settingsButton.requestFocus();
            }
        }
    }

    private void SetMsmFr() {
        if(statusTextView!=null) {
                // Posting with zero delay runs SetMsmFr2 on a later pass of the UI message loop
                // instead of right away. Without a bound view it runs synchronously.
                statusTextView.postDelayed(this::SetMsmFr2,0);
        }
        else
        {
            SetMsmFr2();
        }
    }

    private void SetMsmFr2() {

            if (mmv == null) {
                // Looked up lazily and cached on first use.
                mmv = (FrameLayout) findViewById(R.id.mmv);
            }
            if (mmv != null) {
                if (!AppState.getInstance().msm) {
                    mmv.setVisibility(View.GONE);
                } else {
                    mmv.setVisibility(View.VISIBLE);
                }
            }
            // The menu item may not exist yet. It is shown or hidden together with mmv by the same
            // AppState.msm flag.
            if (removeAds != null) {
                removeAds.setVisible(AppState.getInstance().msm);
            }

    }





    private void SetClearGPXEnableState(boolean state) {
        // A disabled button is dimmed to 0.7 alpha. If clearGPX is not bound, the exception is
        // caught and only printed.
        try {
            if (state) {
                clearGPX.setEnabled(true);
                clearGPX.setAlpha(1f);
            } else {
                clearGPX.setEnabled(false);
                clearGPX.setAlpha(0.7f);
            }
        }catch(Exception ex)
        {
            System.err.println(ex.getLocalizedMessage());
        }
    }
    private void SetSeekBarTrackData(List<Location> gpxListLocation)
    {
        // Stored before anything else, so a listener left attached from a previous call already
        // reads the new list when setMax or setProgress below fire it.
        gpxListCur=gpxListLocation;
        // The old seek-bar marker is removed on both map types before new data is applied, so no
        // stale point is left from the previous track.
        if (seekBarMarker != null) {
            if(seekBarMarker.isInfoWindowShown()) {
                seekBarMarker.hideInfoWindow();
            }
            seekBarMarker.remove();
            seekBarMarker = null;
        }

        if(osmMap!=null && seekBarMarkerOSM!=null){
            if(seekBarMarkerOSM.isInfoWindowShown()){
                seekBarMarkerOSM.closeInfoWindow();
            }
            osmMap.getOverlays().remove(seekBarMarkerOSM);
            seekBarMarkerOSM=null;
        }

        // Null hides the seek bar and graph. Max 0 makes the listener's first check return early.
        if (gpxListLocation==null) {
            if(seekBarTrackLL!=null) {
                seekBarTrackLL.setVisibility(View.GONE);
            }
            if(graphContent!=null) {
                graphContent.setVisibility(View.GONE);
            }
            if (seekBarTrack != null) {
                seekBarTrack.setMax(0);
                seekBarTrack.setOnSeekBarChangeListener(null);
            }
        }else{
            if(seekBarTrackLL!=null) {
                seekBarTrackLL.setVisibility(View.VISIBLE);
            }
            if(graphContent!=null) {
                graphContent.setVisibility(View.VISIBLE);
            }
            if (seekBarTrack != null)
            {
                // Max is size - 1 so progress maps directly to a list index. A 100-point track
                // gives progress 0..99.
                seekBarTrack.setMax(gpxListLocation.size()-1);
                // Starts on the last point. setProgress runs before the new listener is attached,
                // so the new listener does not fire for it.
                seekBarTrack.setProgress(seekBarTrack.getMax());
                seekBarTrack.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Progress 0 and max highlight the matching track start or end marker. Any
                    // point in between moves a single rotating seek-bar marker.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Guards the cleared state, where max is 0 and there is no list to index.
                        if(seekBar.getMax()==0)
                            return;

                        // Stamps the interaction time 3000 ms ahead of now. It is set again after
                        // the update, so a slow update does not shorten that window.
                        setLastInteractTime(MapsActivity.this, System.currentTimeMillis()+3000);
                        int trackInd=-1;
                        try {
                            if (progress == 0) {
                                // first point: show the info window of the matching track start marker
                                Location loc1 = (Location) getGpxListCur(MapsActivity.this).get(progress);
                                // A marker matches only if its coordinates equal the location's
                                // doubles exactly. If nothing matches, trackInd stays -1 and no
                                // info window opens.
                                if (loc1 != null) {
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        for (int i = 0; i < MyPropertiesLib.getInstance().GPXtracksStartPoints.size(); i++) {
                                            LatLng ltlog = MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i).getPosition();
                                            if (ltlog.latitude == loc1.getLatitude() && ltlog.longitude == loc1.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            // The seek-bar marker is removed so it does not
                                            // overlap the start marker's info window.
                                            if (getSeekBarMarker(MapsActivity.this) != null) {
                                                if (getSeekBarMarker(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarker(MapsActivity.this).hideInfoWindow();
                                                }
                                                getSeekBarMarker(MapsActivity.this).remove();
                                                setSeekBarMarker(MapsActivity.this, null);
                                            }
                                            MyPropertiesLib.getInstance().GPXtracksStartPoints.get(trackInd).showInfoWindow();
                                        }
                                    }else{
                                        for (int i = 0; i < AppState.getInstance().GPXtracksStartPointsOSM.size(); i++) {
                                            GeoPoint ltlog = AppState.getInstance().GPXtracksStartPointsOSM.get(i).getPosition();
                                            if (ltlog.getLatitude() == loc1.getLatitude() && ltlog.getLongitude() == loc1.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            if (getOsmMap(MapsActivity.this) != null && getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                                if (getSeekBarMarkerOSM(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarkerOSM(MapsActivity.this).closeInfoWindow();
                                                }
                                                getOsmMap(MapsActivity.this).getOverlays().remove(getSeekBarMarkerOSM(MapsActivity.this));
                                                setSeekBarMarkerOSM(MapsActivity.this, null);
                                            }
                                            AppState.getInstance().GPXtracksStartPointsOSM.get(trackInd).showInfoWindow();
                                        }
                                    }
                                }
                            } else if (progress == seekBar.getMax()) {
                                // last point: show the info window of the matching track end marker
                                Location loc1 = (Location) getGpxListCur(MapsActivity.this).get(progress);
                                if (loc1 != null) {
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        for (int i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
                                            LatLng ltlog = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i).getPosition();
                                            if (ltlog.latitude == loc1.getLatitude() && ltlog.longitude == loc1.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            if (getSeekBarMarker(MapsActivity.this) != null) {
                                                if (getSeekBarMarker(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarker(MapsActivity.this).hideInfoWindow();
                                                }
                                                getSeekBarMarker(MapsActivity.this).remove();
                                                setSeekBarMarker(MapsActivity.this, null);
                                            }
                                            MyPropertiesLib.getInstance().GPXtracksEndPoints.get(trackInd).showInfoWindow();
                                        }
                                    }else{
                                        for (int i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
                                            GeoPoint ltlog = AppState.getInstance().GPXtracksEndPointsOSM.get(i).getPosition();
                                            if (ltlog.getLatitude() == loc1.getLatitude() && ltlog.getLongitude() == loc1.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            if (getOsmMap(MapsActivity.this) != null && getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                                if (getSeekBarMarkerOSM(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarkerOSM(MapsActivity.this).closeInfoWindow();
                                                }
                                                getOsmMap(MapsActivity.this).getOverlays().remove(getSeekBarMarkerOSM(MapsActivity.this));
                                                setSeekBarMarkerOSM(MapsActivity.this, null);
                                            }
                                            AppState.getInstance().GPXtracksEndPointsOSM.get(trackInd).showInfoWindow();
                                        }
                                    }
                                }
                            } else {

                                Location loc1 = (Location) getGpxListCur(MapsActivity.this).get(progress);
                                if (loc1 != null) {
                                    float bearing = 0;
                                    // Bearing points toward the next point. It stays 0 when
                                    // progress + 1 reaches max. With max 10, progress 9 gives 10 <
                                    // 10, which is false, so the bearing is 0.
                                    if (progress+1 < seekBar.getMax()) {
                                        Location loc2 = (Location) getGpxListCur(MapsActivity.this).get(progress + 1);
                                        bearing = loc1.bearingTo(loc2);
                                    }
                                    float totalDistance = 0;

                                    // Starts at MAX_VALUE so the first real altitude always
                                    // becomes the minimum. The maximum starts at 0.
                                    double minElevation = Double.MAX_VALUE;
                                    double maxElevation = 0;

                                    // distance and elevation range from the track start up to the selected point
                                    Location prevLoc=null;
                                    for (int i = 0; i <= progress; i++) {


                                        Location newLoc = (Location) getGpxListCur(MapsActivity.this).get(i);
                                        // Altitude exactly 0 counts as missing and is left out of
                                        // the range. Example: 120, 0, 150 gives min 120, max 150
                                        // and a 30 range.
                                        if(newLoc.getAltitude() != 0) {
                                            minElevation = Math.min(minElevation, newLoc.getAltitude());
                                            maxElevation = Math.max(maxElevation, newLoc.getAltitude());
                                        }

                                        if(prevLoc!=null) {
                                            // distanceTo returns meters, so the total is the
                                            // straight-line length of every segment up to the
                                            // selected point. It is recomputed from index 0 on
                                            // every move.
                                            totalDistance += newLoc.distanceTo(prevLoc);
                                        }

                                        prevLoc=newLoc;
                                    }


                                    float distText=totalDistance;

                                    // No point had a non-zero altitude, so min is reset and the
                                    // range becomes 0 instead of a huge value.
                                    if(minElevation==Double.MAX_VALUE)
                                        minElevation = 0;

                                    double altText = Math.abs(maxElevation - minElevation);

                                    String text= snippetTextForTrackPoint(MapsActivity.this,loc1,bearing,(Location) getGpxListCur(MapsActivity.this).get(0),distText,altText);

                                    if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        if (getSeekBarMarker(MapsActivity.this) != null) {
                                            getSeekBarMarker(MapsActivity.this).setPosition(new LatLng(loc1.getLatitude(), loc1.getLongitude()));
                                            getSeekBarMarker(MapsActivity.this).setRotation(bearing);
                                            getSeekBarMarker(MapsActivity.this).setSnippet(text);
                                            // Title shows the zero-based point index.
                                            getSeekBarMarker(MapsActivity.this).setTitle("№" + progress);
                                        } else {
                                            MarkerOptions smp = new MarkerOptions()
                                                    .position(new LatLng(loc1.getLatitude(), loc1.getLongitude()))
                                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_trackpntb))
                                                    .anchor(0.5f, 0.5f)
                                                    .rotation(bearing)
                                                    .flat(true)
                                                    .title("№" + progress)
                                                    .snippet(text)
                                                    .zIndex(getMinutesToShow(MapsActivity.this) + 2);
                                            // The marker is created only on the first inner point
                                            // after a reset. Later moves update its position,
                                            // rotation and text in place.
                                            setSeekBarMarker(MapsActivity.this, getGoogleMap(MapsActivity.this).addMarker(
                                                    smp));
                                        }

                                        // Called after the marker is created or moved, so the
                                        // anchor follows the current camera bearing.
                                        Utils.UpdateMarkerInfoWindowAnchor(getSeekBarMarker(MapsActivity.this), getCameraBearing(MapsActivity.this));

                                        getSeekBarMarker(MapsActivity.this).setTag("seekBarPoint");

                                        if(!getSeekBarMarker(MapsActivity.this).isInfoWindowShown()) {
                                            getSeekBarMarker(MapsActivity.this).showInfoWindow();
                                        }
                                    }else{
                                        if (getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                            getSeekBarMarkerOSM(MapsActivity.this).setPosition(new GeoPoint(loc1.getLatitude(), loc1.getLongitude()));
                                            getSeekBarMarkerOSM(MapsActivity.this).setRotation(bearing);
                                            getSeekBarMarkerOSM(MapsActivity.this).setSnippet(text);
                                            getSeekBarMarkerOSM(MapsActivity.this).setTitle("№" + progress);
                                        } else {
                                            // On osmdroid the marker is built only when the map
                                            // exists. That is why it is null-checked again below.
                                            if (getOsmMap(MapsActivity.this)!=null) {
                                                MarkerOptions smp = new MarkerOptions()
                                                        .position(new LatLng(loc1.getLatitude(), loc1.getLongitude()))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_trackpntb))
                                                        .anchor(0.5f, 0.5f)
                                                        .rotation(bearing)
                                                        .flat(true)
                                                        .title("№" + progress)
                                                        .snippet(text)
                                                        .zIndex(getMinutesToShow(MapsActivity.this) + 2);

                                                Drawable iconOSM = ResourcesCompat.getDrawable(MapsActivity.this.getResources(), R.mipmap.ic_trackpntb, null);
                                                // TrackMarker takes the same MarkerOptions as the
                                                // Google branch, plus an osmdroid drawable of the
                                                // same icon.
                                                setSeekBarMarkerOSM(MapsActivity.this, new TrackMarker(getOsmMap(MapsActivity.this), smp, iconOSM, null));

                                                getOsmMap(MapsActivity.this).getOverlays().add(getSeekBarMarkerOSM(MapsActivity.this));
                                            }
                                        }

                                        if(getSeekBarMarkerOSM(MapsActivity.this)!=null) {
                                            UpdateMarkerInfoWindowAnchorOSM(MapsActivity.this, getSeekBarMarkerOSM(MapsActivity.this));

                                            getSeekBarMarkerOSM(MapsActivity.this).setTag("seekBarPoint");

                                            getSeekBarMarkerOSM(MapsActivity.this).showInfoWindow();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failure here is reported but does not stop the graph update below.
                            showErrorMessage(MapsActivity.this, ex.getLocalizedMessage());
                        }

                        setLastInteractTime(MapsActivity.this, System.currentTimeMillis()+3000);
                        updateGraphPosition(MapsActivity.this, progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
        }
    }

    private void SetSettingsBooleanValue(String name, boolean value)
    {
        // While set, changes are neither logged, stored nor applied.
        if(ignoreSettingUpdate)
            return;

        LogEvent(name,value);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(name, value);
        // commit() writes synchronously, unlike the apply() calls elsewhere in this class, so the
        // value is on disk before UpdateBooleanSettings runs.
        editor.commit();

        UpdateBooleanSettings(name,value);
    }
}
