package com.jalravia.enduro;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * Drives either a Google map or an OSM map, as chosen in MyPropertiesLib. Each engine has its own
 * markers and self marker, and both are updated in parallel.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    private GoogleMap mMap;
    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean isServicesAvailable;
    private boolean permissionsOK;
    /**
     * Markers are keyed by string. Selection by index depends on this map's iteration order.
     */
    private final Map<String, Marker> markersMap;
    private final Map<String, TrackMarker> markersMapOSM;

    private DrawerLayout mDrawerLayout;

    private Marker selfMarker;
    private TrackMarker selfMarkerOSM;
    private int selectedMarkerInd;
    private MapView osmMap;
    private SeekBar seekBarTrack;
    private NorthCompassOverlay mCompassOverlay;
    private wb.b_2 rotationGestureOverlay;
    private boolean initialization;

    private boolean MY_ACCESS_BG_LOCATIONShown;

    /**
     * Deferred updates, checked in onResume once services and permissions are available.
     */
    private boolean wantUpdateSelfMarker;
    private boolean wantUpdateLineBetweenMarkers;

    private Context appContext;
    private SupportMapFragment mapFragment;

    boolean isRotating;
    private long lastInteractTime;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Recording starts only if the storage check passes after the user's answer.
            if(RequestPermissionsStorage(this, 101))
                StartGPXRecord();
        }
        else if (requestCode == 106) {
            // Initialize runs whatever the background-location result was.
            Initialize();
        }
        else if (requestCode == 107) {
            // permissionsOK is set here without reading grantResults.
            permissionsOK = true;
            if (PermissionUtils.WantAskBackgroundLocation(this)) {
                // Setting this flag first keeps a later code 110 result from asking for background
                // location a second time.
                MY_ACCESS_BG_LOCATIONShown = true;
                PermissionUtils.CheckBackgroundLocation(this, 106);
            } else {
                Initialize();
            }
        }
        else if (requestCode == 109) {
            // The beacon setting is stored as whether the beacon permissions are now held.
            SetSettingsBooleanValue("beacon_switch", PermissionUtils.CheckBeaconPermissions(this));
        }
        else if (requestCode == 110) {
            // Asks for background location only if this flow has not already shown that request.
            if(!MY_ACCESS_BG_LOCATIONShown) {
                PermissionUtils.CheckBackgroundLocation(this, 106);
            }
        }

    }
    /**
     * Nothing is restored from savedInstanceState, and super is not called.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // A failure while saving state is printed and swallowed, so it cannot end the
            // activity.
            super.onSaveInstanceState(savedInstanceState);
        }
        catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the active map engine is resumed, and the Google map fragment is resumed
        // explicitly.
        if(MyPropertiesLib.getInstance().IsOSM()) {
            if(osmMap != null)
                osmMap.E();
        }
        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            if(this.mapFragment != null){
                this.mapFragment.onResume();
            }
        }
        if(mCompassOverlay != null) {
            mCompassOverlay.onResume();
        }
        if(this.rotationGestureOverlay != null) {
            this.rotationGestureOverlay.onResume();
        }

        MyPropertiesLib.getInstance().isScreenOn = true;

        isServicesAvailable = ServicesAvailable();
        // Without services or permissions, only the map views are resumed and no location or
        // database work starts.
        if (isServicesAvailable && permissionsOK) {
            UpdateDBReference();
            UpdateStatusText();
            UpdateSensorManager();
            RequestLocationUpdate();
            UpdateGPXFilesList();
            StopAppAliveService();

            // This also runs when only wantUpdateSelfMarker is set, and then lastLatLng may still
            // be null.
            if (wantUpdateSelfMarker || MyPropertiesLib.getInstance().lastLatLng != null) {
                UpdateSelfMarker(MyPropertiesLib.getInstance().lastLatLng, MyPropertiesLib.getInstance().selfAccuracy, MyPropertiesLib.getInstance().selfRotation, MyPropertiesLib.getInstance().selfSpeed, MyPropertiesLib.getInstance().selfAltitude, false, 0.0f);
            }
            if (wantUpdateLineBetweenMarkers) {
                UpdateLineBetweenMarkers();
                UpdateLineBetweenMarkersOSM();
            }
            ReadAllPositions();
            // Track parameters are filled only when a GPX path exists and no track marker is
            // selected on the active engine. Otherwise a selected point's values would be
            // overwritten.
            if (MyPropertiesLib.getInstance().gpxFilePath != null
                    && ((MyPropertiesLib.getInstance().IsGoogleMaps() && !AppState.getInstance().isTrackMarkerSelected)
                    || (MyPropertiesLib.getInstance().IsOSM() && !AppState.getInstance().isTrackMarkerSelectedOSM))) {
                File fileLoc = new File(MyPropertiesLib.getInstance().gpxFilePath);
                FillTrackParameterValues(fileLoc.getName(), MyPropertiesLib.getInstance().recordingStr);
            }
            // A purchase query failure is shown as a toast instead of escaping onResume.
            try{
                QueryPurchases();
            }
            catch(Exception e){
                ShowToast(e.getLocalizedMessage());
            }
            // On TV with OSM, the map is redrawn after resume.
            if(MyPropertiesLib.getInstance().isTV && MyPropertiesLib.getInstance().IsOSM()){
                if(osmMap != null) {
                    osmMap.invalidate();
                }
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        getInvitation();
        ReadStartupUri();
        LoadStarupUri();
        try {
            // Paired with the call in onStop. Here exceptions are caught and printed.
            q5.f_2.b(appContext).c(getIndexApiAction());
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    public void onStartRec(View view) {
        StartStopRecordTrack();
    }

    @Override
    public void onStop() {
        q5.f_2.b(appContext).a(getIndexApiAction());
        super.onStop();
    }

    public void onTrackPointNext(View view) {
        int progr = seekBarTrack.getProgress();
        // Keeps the progress within the seek bar's range of 0 to max.
        if (progr + 1  <= seekBarTrack.getMax()) {
            seekBarTrack.setProgress(progr + 1);
        }
    }
    public void onTrackPointPrev(View view) {
        int progr = seekBarTrack.getProgress();
        if (progr - 1 >= 0) {
            seekBarTrack.setProgress(progr - 1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SetWindowProps();
    }
    public void osmZoomIn(View view) {
        if(osmMap != null && osmMap.o()) {
            osmMap.getController().zoomIn();
        }
        // The interaction time is recorded even when the map is not zoomed.
        lastInteractTime = System.currentTimeMillis();
    }
    public void osmZoomOut(View view) {
        if(osmMap != null && osmMap.o()) {
            osmMap.getController().zoomOut();
        }
        lastInteractTime = System.currentTimeMillis();
    }
    public void prevMarker(View view) {
        SelectMarker(true);
    }

    public void rotateMarkerOSM(TrackMarker marker, float deltaRotation){
        // Does nothing while isRotating is set, so a rotation in progress is not overridden.
        if(marker == null || isRotating)
            return;;
        float oldRotation = marker.getRotation();
        float shiftedRotation = (deltaRotation - oldRotation);
        // Java's % keeps the sign of the dividend, so adding 540 before the second % keeps the
        // result in [-180, 180), giving the shortest turn. Example: old 350, deltaRotation 10
        // gives shifted -340, then 200, then 20, so the new rotation is 370.
        float limitedShiftedRotation = ((shiftedRotation % 360) + 540) % 360 - 180;// Limit to +/-180 degrees
        // The result is not wrapped back into 0..360, so repeated turns can push the rotation past
        // 360 or below 0. The snippet below gets it cast to int.
        float newRotation = oldRotation + limitedShiftedRotation;

        try {
            marker.setRotation(newRotation);
            if (marker.isInfoWindowShown()) {
                UpdateMarkerInfoWindowAnchorOSM(marker);
                marker.setSnippet(Utils.GetSnippetTextSelf(appContext, MyPropertiesLib.getInstance().selfSpeed, MyPropertiesLib.getInstance().selfAltitude, (int)newRotation));
                marker.showInfoWindow();
            }
            osmMap.invalidate();
        }
        catch(Exception ignored){}
    }
    public void selectMarker(View view) {

        // A negative index means no marker is selected.
        if(selectedMarkerInd < 0 )
            return;

        if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
            if(selectedMarkerInd < markersMap.size()) {
                // The index follows the map's iteration order, so it points at the intended marker
                // only while that order stays unchanged.
                Marker mrk = (Marker)markersMap.values().toArray()[selectedMarkerInd];
                if (mrk != null) {
                    if (mrk.isInfoWindowShown()) {
                        mrk.hideInfoWindow();
                    } else {
                        mrk.showInfoWindow();
                    }
                }
            }
        }

        if(MyPropertiesLib.getInstance().IsOSM()) {
            if(selectedMarkerInd < markersMapOSM.size()) {
                TrackMarker tmrk = (TrackMarker) markersMapOSM.values().toArray()[selectedMarkerInd];
                if (tmrk != null) {
                    if (tmrk.isInfoWindowShown()) {
                        tmrk.closeInfoWindow();
                    } else {
                        tmrk.showInfoWindow();
                    }
                }
            }
        }
    }

    public void sendSetGroupPublicStatusRequest(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"groups@tracker.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Request to create a 'Public' group: " + MyPropertiesLib.getInstance().CurrentGroupID);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email to groups@tracker.example with request to create 'Public' group.\n\n" +
                "Please add the mentioned below group to the list of 'Public' groups of Enduro Tracker application.\n\n" +
                "I understand that the group will be visible to other users of the application Enduro Tracker around the world.\n" +
                "Other users of the application will be able to see the specified group in the group selection list and select it for usage.\n\n" +
                "I agree that my request can be rejected at the stage of moderation.\n\n" +
                "Group name: " + MyPropertiesLib.getInstance().CurrentGroupID + "\nGroup description: (up to 80 symb.)\n\n");
        // The message/rfc822 type makes the chooser offer email apps.
        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent,"Send email to groups@tracker.example ..."));

    }

    public void showMyLocation(View view) {
        lastInteractTime = System.currentTimeMillis();

        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            if (selfMarker != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfMarker.getPosition(), 16.0f));
            }
        }
        if (MyPropertiesLib.getInstance().IsOSM()) {
            if(osmMap != null && selfMarkerOSM != null) {
                lb.b_2 mapController = this.osmMap.getController();
                mapController.f(18.0f);
                mapController.e(new tb.e_2(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()));
            }
        }
    }

    public void showSettings(View view) {
        mDrawerLayout.L(GravityCompat.START);
    }

    private void MoveCamera(LatLngBounds bounds, float paddingRatio) {
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // The smaller screen dimension is used so the padding fits along both axes.
            if (height < width)
                width = height;
            // Example: on a 1080x2340 screen with ratio 0.1, the smaller side of 1080 gives 108 px
            // of padding on each edge.
            int padding = (int) (width * paddingRatio); // offset from edges of the map

            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.animateCamera(cu);
            }
            if (MyPropertiesLib.getInstance().IsOSM()) {
                if(this.osmMap != null){
                    tb.a_2 bb = new tb.a_2(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
                    this.osmMap.W(bb, true, padding);
                }
            }
        }
        catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }
    public void LogEvent(String eventID, int index) {
        try {
            // Events are suppressed during initialization. Example name: eventID "rec" with index
            // 2 logs "eva_rec_2".
            if (mFirebaseAnalytics != null && !initialization) {
                mFirebaseAnalytics.a("eva_" + eventID + "_" + index, null);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Unlike the indexed overload, this one also logs during initialization.
     */
    public void LogEvent(String group, String userName) {
        try {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.a(group + "_" + userName, null);
            }
        }
        catch (Exception e) {
        }
    }
    private void AnimateCameraOSM(LatLng newTarget, double newZoom, float rotation){
        if(MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            lb.b_2 mapController = this.osmMap.getController();
            // The map's rotation is passed as 360 minus the given rotation: 90 gives 270, and 0
            // gives 360.
            mapController.g(new tb.e_2(newTarget.latitude, newTarget.longitude), newZoom, 500L, 360.0f - rotation);
        }
    }
}
