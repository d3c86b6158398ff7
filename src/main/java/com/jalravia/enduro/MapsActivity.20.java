package com.jalravia.enduro;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.jalravia.enduro.lib.MarkerRotator;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.SendDataToMobileUtils;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import geo.GeoPosition;
import links.InvitationLinkData;
import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity  implements OnMapReadyCallback,
        OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener   {
    private static final String GROUPS = "Groups";

    private Marker seekBarMarker;
    private TrackListAdapter tracksAdapter;
    private boolean updatingGPXFilesList;
    private boolean wantUpdateGPXFilesListOnesMore;

    private boolean exitWithBtn=false;

    private Activity activity;
    private String CurrentDeviceID;
    private long lastInteractTime;
    private float prevZoom;

    private Marker selectedMarker;
    private Marker selectedTag;
    private TrackMarker selectedTagOSM;
    private Marker marker2=null;

    private float cameraBearing;
    private Marker marker1;
    private boolean shareBtnSelection;
    private final Map<String, Marker> markersMap;
    private final Map<String, TrackMarker> markersMapOSM;

    private long minutesToShow;

    private boolean wantLoadSharedGPXTracks;
    private float azimuthAngle;

    private boolean ignoreOnInfoWindowClosed;
    private TrackMarker selectedMarkerOSM;

    private AlertDialog newGrDialog;
    private SwitchCompat shareTrackSwitch;

    private TrackMarker selfMarkerOSM;

    private Marker selfMarker;
    private Context appContext;
    private MapView osmMap;
    private String defaultGroup;

    private GoogleMap mMap;


    /**
     * Refreshes every group member's marker. The tag holds the member's last report time in UTC
     * millis. From it come the elapsed-time text in the snippet's first line and the fade alpha
     * over minutesToShow.
     */
    private void updateAllGroupMembersSnippetsAndAlpha(){
        long CurrentUTCTime = Utils.GetCurrentUTCTime();
        if(MyPropertiesLib.getInstance().IsGoogleMaps()){
            for (int i = 0; i < markersMap.size(); i++) {
                // Each marker has its own try, so one marker whose tag or snippet does not fit is
                // logged and skipped, and the rest still update.
                try{
                    Marker marker = ((Marker) markersMap.values().toArray()[i]);
                    if( marker==null)continue;
                    long millis = (long) marker.getTag();
                    float alpha = Utils.GetAlpha(millis, CurrentUTCTime, minutesToShow);
                    String snippet = marker.getSnippet();
                    boolean isOffline = snippet!=null && snippet.startsWith(getResources().getString(R.string.off));
                    long elapsedTime = CurrentUTCTime - millis;
                    // A report time ahead of the local UTC clock would give a negative age. It is
                    // shown as zero instead.
                    if (elapsedTime<0){
                        elapsedTime=0;
                    }
                    String s = "";
                    // The offline prefix is read from the old snippet and written again, so a
                    // member stays marked offline across refreshes.
                    if(isOffline) s = getResources().getString(R.string.off) + " ";
                    s = s + Utils.DiffToString(elapsedTime, this);
                    if(snippet!=null){
                        // Only the first line is replaced. Everything from the first line
                        // separator on, separator included, is kept. For example, "5 min\nSpeed
                        // 20" becomes "<new age>\nSpeed 20".
                        snippet = snippet.substring(snippet.indexOf(System.lineSeparator()));
                    }
                    s = s + snippet;
                    marker.setSnippet(s);
                    marker.setAlpha(alpha);
                    // An open info window keeps showing the old snippet until it is shown again,
                    // so it is re-shown to display the new text.
                    if(marker.isInfoWindowShown()){
                        marker.showInfoWindow();
                    }
                }
                catch (Exception e){
                    System.err.println(e.getLocalizedMessage());
                }

            }
        }
        else{
            for (int i = 0; i < markersMapOSM.size(); i++) {
                try{
                    TrackMarker marker = ((TrackMarker) markersMapOSM.values().toArray()[i]);
                    if( marker==null)continue;
                    long millis = (long) marker.getTag();
                    float alpha = Utils.GetAlpha(millis, CurrentUTCTime, minutesToShow);
                    String snippet = marker.getSnippet();
                    boolean isOffline = snippet.startsWith(getResources().getString(R.string.off));
                    long elapsedTime = CurrentUTCTime - millis;
                    if (elapsedTime<0){
                        elapsedTime=0;
                    }
                    String s = "";
                    if(isOffline) s = getResources().getString(R.string.off) + " ";
                    s = s + Utils.DiffToString(elapsedTime, this);
                    snippet = snippet.substring(snippet.indexOf(System.lineSeparator()));
                    s = s + snippet;
                    marker.setSnippet(s);
                    marker.setAlpha(alpha);
                    if(marker.isInfoWindowShown()){
                        marker.showInfoWindow();
                    }
                }
                catch (Exception e){
                    System.err.println(e.getLocalizedMessage());
                }

            }
        }
        // Runs after alphas and snippets change, with false passed as its argument.
        AutoZoom(false);
    }

    /**
     * Ends a GPX list refresh. If another refresh was asked for while this one ran, it starts
     * again right away. The shared-track load and the Wear OS file request wait until a pass ends
     * with no refresh pending.
     */
    private void onGpxFilesListRefreshed(String wearNodeUri) {
        updatingGPXFilesList=false;
        if(!wantUpdateGPXFilesListOnesMore) {
            if (wantLoadSharedGPXTracks) {
                wantLoadSharedGPXTracks = false;
                LoadSharedGPXTracks();
            }
            SendDataToMobileUtils.RequestGPXFilesFromWearOS(appContext);
        }
        if(wantUpdateGPXFilesListOnesMore){
            wantUpdateGPXFilesListOnesMore=false;
            UpdateGPXFilesList();
        }
    }
    private void startTrackDescriptionLoader(String loadingKey){
        TrackDescriptionLoader trackDescriptionLoader =
                new TrackDescriptionLoader(tracksAdapter, getApplicationContext(), given0 -> onTrackDescriptionLoaded(this, (String) given0));
        trackDescriptionLoader.execute();
    }

    private void onSensorAzimuthChanged(float azimuthRaw){
        azimuthAngle = CorrectOrientationWithScreen(azimuthRaw);
        // The compass turns the self marker only while selfSpeed is under 0.6 and the screen is
        // on. Otherwise the rotation is left unchanged.
        if((selfMarker != null || selfMarkerOSM!=null)&& MyPropertiesLib.getInstance().selfSpeed < 0.6F && MyPropertiesLib.getInstance().isScreenOn) {
            if(MyPropertiesLib.getInstance().IsGoogleMaps()) MarkerRotator.rotateMarker(selfMarker, azimuthAngle, appContext , cameraBearing);
            else
                rotateMarkerOSM(selfMarkerOSM, azimuthAngle);
        }
    }

    private void onShareTrackDataLoaded(com.google.firebase.storage.k_2 documentSnapshot) {
        String deviceID = documentSnapshot.w("DeviceID");
        if(deviceID!=null && deviceID.equals(CurrentDeviceID)){
            // shareBtnSelection is true only while setChecked runs, so anything reacting to the
            // switch in that call can tell the change came from here. The switch turns on only
            // when the stored DeviceID is this device's.
            shareBtnSelection=true;shareTrackSwitch.setChecked(true);shareTrackSwitch.setEnabled(true);shareBtnSelection=false;
        }
    }

    private void onExitWarningAccepted(DialogInterface dialog, int which) {
        FinishGPXRecord();
        CheckIfBeaconOnWhileExit();

    }

    private void onExitToHomeAccepted(DialogInterface dialog, int which) {
        exitWithBtn=false;
        // Sends the user to the home screen instead of finishing the activity, so it keeps
        // running.
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void onExitWarningDeclined(DialogInterface dialog, int which) {
        exitWithBtn =false;

    }

    private void onExitWarning2Accepted(DialogInterface dialog, int which) {
        WarnWithExit();

    }

    private void onExitWarning2Home(DialogInterface dialog, int which) {
        exitWithBtn=false;
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void onExitWarning2Declined(DialogInterface dialog, int which) {
        exitWithBtn=false;
    }

    private void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onNewGroupInputFocusChanged(View view, boolean hasFocus) {
        if(hasFocus) {
            // The zero delay posts the request, so the keyboard is asked for after the focus
            // change has finished.
            view.postDelayed(() -> showSoftKeyboard(view), 0);
        }
    }

    private void onNewGroupConfirmed(EditText input, DialogInterface dialog, int which) {
        // The typed name goes through GetValidGroupName, with defaultGroup passed as the fallback.
        UpdateStringSettings("groupid_text",
                Utils.GetValidGroupName(input.getText().toString(),AppState.getInstance().msm, defaultGroup));
    }

    private void onGroupItemSelected(ArrayList<PublicGroupItem> PublicGroupsArray, DialogInterface dialog, int which) {
        String groupName = PublicGroupsArray.get(which).n;
        // The "new group" and "make public request" entries are recognised by their localized
        // text, so a real group with that exact name would hit these branches.
        if(groupName.equals(getString(R.string.new_group))){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.new_group_header);
            String newGrDialogText = getString(R.string.pref_groupid_display_nameDescr);
            if(!AppState.getInstance().msm) newGrDialogText+=" "+getString(R.string.wrong_gr_count);
            builder.setMessage(newGrDialogText);
            View viewInflated = LayoutInflater.from(getApplicationContext()).inflate(R.layout.newgroupinput_layout, null, false);
            final EditText input = viewInflated.findViewById(R.id.input);
            AutoCompletePreference.UpdateAllGroups();
            input.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    String newName = Utils.CleanGroupName(input.getText().toString());
                    String isGroupNameValid = Utils.IsGroupNameValid(newName, getActivityContext(MapsActivity.this), AppState.getInstance().msm);
                    if(!isGroupNameValid.isEmpty()){
                        input.setError(isGroupNameValid);
                        // newGrDialog is assigned only when builder.show() returns, so text events
                        // before that find no dialog. That is why each use is null-checked.
                        if(getNewGrDialog(MapsActivity.this) !=null)getNewGrDialog(MapsActivity.this).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        return;
                    }
                    // A name that passes the format check is still rejected if it exists in
                    // ALLGROUPS. UpdateAllGroups is called when the dialog opens to refresh that
                    // list.
                    if(AutoCompletePreference.ALLGROUPS.contains(newName)){
                        input.setError(getString(R.string.group_already_exists));
                        if(getNewGrDialog(MapsActivity.this) !=null)getNewGrDialog(MapsActivity.this).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else{
                        input.setError(null);
                        if(getNewGrDialog(MapsActivity.this) !=null)getNewGrDialog(MapsActivity.this).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            input.setOnFocusChangeListener((v, hasFocus) -> onNewGroupInputFocusChanged(v, hasFocus));
            builder.setView(viewInflated);
            builder.setPositiveButton( R.string.ok,   (dialog1, whichButton) -> onNewGroupConfirmed(input, dialog1, whichButton));
            builder.setNegativeButton( R.string.cancel,   (dialog1, whichButton) -> dialog1.cancel());
            // OK starts disabled and is turned on only by the text watcher once the name is valid
            // and unused.
            newGrDialog = builder.show();
            // Focus is requested 200 ms after show, once the dialog's window exists. The focus
            // listener then opens the keyboard.
            input.postDelayed(() -> input.requestFocus(), 200);
            newGrDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        else if(groupName.equals(getString(R.string.make_public_request))){
            sendSetGroupPublicStatusRequest();
        }else {
            // For non-public groups, the chosen group moves to the front of GROUPS. which is also
            // used as the GROUPS index, so both lists must be in the same order for these entries.
            if(!AutoCompletePreference.PUBLICGROUPS.contains(groupName)) {
                AutoCompletePreference.GROUPS.remove(which);
                AutoCompletePreference.GROUPS.add(0, groupName);
            }
            ChangeGroupTask changeGroupTask = new ChangeGroupTask(groupName);
            changeGroupTask.execute();
        }
    }

    private void onInvitationLinkReceived(InvitationLinkData pendingDynamicLinkData) {
        try {
            if (pendingDynamicLinkData != null) {
                Uri deepLink = pendingDynamicLinkData.getLink();
                if (deepLink != null) {
                    String s = deepLink.toString();
                    if (!s.isEmpty()) {
                        Uri uri = Uri.parse(s);
                        if(uri!=null){
                            String link = uri.getQueryParameter("link");
                            if(link!=null && !link.isEmpty()){
                                // The group ID is everything after the first "group_id/" in the
                                // "link" query parameter, up to any later "group_id/". For
                                // example, "x/group_id/abc" gives "abc". The dialog opens only for
                                // a non-empty ID that differs from the current group. Any parse
                                // failure is logged and the link is ignored.
                                String[] parts = link.split("group_id/");
                                if (parts.length>1) {
                                    String invGroupID = parts[1];
                                    if (!invGroupID.isEmpty() && !(MyPropertiesLib.getInstance().CurrentGroupID).equals(invGroupID))
                                        ChangeGroupIDDialog(invGroupID);
                                }
                            }
                        }

                    }
                }
            }
        }
        catch (Exception e){
            System.err.println(e.getLocalizedMessage());

        }

    }

    private void onMapTypeSelected(DialogInterface dialog, int item) {
        // Dialog items are 0-based and stored map types are 1-based, so item 0 is saved as "1".
        // The value is stored as a string, and commit writes it before UpdateStringSettings runs.
        int mapType = item + 1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("map_type", Integer.toString(mapType));
        edit.commit();
        UpdateStringSettings("map_type", Integer.toString(mapType));
        dialog.dismiss();
    }

    private void onMarkerOSMMove(ObjectAnimator markerAnimator, TrackMarker selectedMarkerOSM, ValueAnimator polyLineAnimator) {
        try{
            float latVal = (float) polyLineAnimator.getAnimatedValue();
            float lngVal = (float) markerAnimator.getAnimatedValue();
            // In this listener polyLineAnimator gives latitude and markerAnimator gives longitude.
            // The swapped variant below is for animators set up the other way round. Any failure
            // skips only that frame.
            selectedMarkerOSM.setPosition(new GeoPosition(latVal, lngVal));
            osmMap.invalidate();
        }
        catch(Exception e){

        }
    }

    private void onMarkerOSMMoveSwapped(ObjectAnimator markerAnimator, TrackMarker selectedMarkerOSM, ValueAnimator polyLineAnimator) {
        try{
            float latVal = (float) polyLineAnimator.getAnimatedValue();
            float lngVal = (float) markerAnimator.getAnimatedValue();
            selectedMarkerOSM.setPosition(new GeoPosition(lngVal, latVal));
            osmMap.invalidate();
        }
        catch(Exception e){

        }
    }

    private void onPolylineOSMMove(ObjectAnimator markerAnimator, ObjectAnimator markerAnimator2, TrackPolyline selectedTagOSMasPoly, ValueAnimator polyLineAnimator) {
        try{
            float latVal = (float) markerAnimator.getAnimatedValue();
            float lngVal = (float) markerAnimator2.getAnimatedValue();
            float rotationVal = (float) polyLineAnimator.getAnimatedValue();


            // Each frame rebuilds the polyline points from the animated centre and rotation, then
            // redraws the map.
            selectedTagOSMasPoly.setPoints(org.osmdroid.views.overlay.l_2.h(new GeoPosition(latVal, lngVal),
                    rotationVal));
            osmMap.invalidate();
        }
        catch(Exception e){

        }
    }


    // Keeps the last two clicked markers, between which a line is drawn
    private boolean onTrackMarkerClick(Marker marker) {
        // Untagged markers consume the click (true), so the default info window and camera move do
        // not happen.
        if (marker.getTag() == null) return true;
        // With two markers held, the older one drops out and the pair shifts. With one held, the
        // click becomes the second. If only marker2 is set, the pair stays as it is.
        if(marker1!=null && marker2!=null){
            marker1=marker2;
            marker2=marker;
        }
        else if(marker1!=null){
            marker2=marker;
        }
        else if(marker1==null && marker2==null){
            marker1=marker;
        }

        UpdateLineBetweenMarkers();

        // Tags whose text is longer than 35 characters are treated as tags. Shorter ones are
        // treated as ordinary selected markers.
        if(marker.getTag().toString().length()>35) {
            selectedTag = marker;
            selectedMarker = null;
        }
        else {
            selectedMarker = marker;
            selectedTag = null;
        }
        UpdateTagButtonsState();

        // An ArrayList tag marks a track start or end marker holding the track's locations.
        if(marker.getTag().getClass().getSimpleName().equals(ArrayList.class.getSimpleName())){
            SetSeekBarTrackData((List<Location>)marker.getTag());
            // Start and end markers of one track share an index in their lists, so the finish
            // marker found at that index supplies the title and snippet for the details and speed
            // graph.
            int ind = MyPropertiesLib.getInstance().GPXtracksStartPoints.indexOf(marker);
            if (ind<0)ind=MyPropertiesLib.getInstance().GPXtracksEndPoints.indexOf(marker);
            if (ind>=0){
                Marker finishMarker = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(ind);
                FillTrackParameterValues(finishMarker.getTitle(), finishMarker.getSnippet());
                DrawSpeedGraph(finishMarker.getTitle().replace("\n",""));
            }
            UpdateShareTrackButtonState();

            AppState.getInstance().isTrackMarkerSelected =true;
        }
        else{
            AppState.getInstance().isTrackMarkerSelected =false;
        }
        if(marker==selfMarker){
            // While nothing is recording there is no file name to show, so the default click
            // handling runs without filling details.
            if(MyPropertiesLib.getInstance().gpxFilePath==null) return false;
            String recFile = new File(MyPropertiesLib.getInstance().gpxFilePath).getName();
            FillTrackParameterValues(recFile, MyPropertiesLib.getInstance().recordingStr);
        }
        return false;
    }

    private void onMapLongClick(LatLng latLng) {
        AddNewTag(latLng, true);
    }

    private void onInfoWindowClosed(Marker marker) {
        if (marker.getTag() != null && marker.getTag().toString().length()>35
                && !marker.getTag().getClass().getSimpleName().equals(ArrayList.class.getSimpleName())
        ) {
            // ignoreOnInfoWindowClosed skips clearing the tag selection once, then resets itself.
            if(!ignoreOnInfoWindowClosed) {
                selectedTag = null;
                selectedTagOSM =null;
                UpdateTagButtonsState();
            }
            ignoreOnInfoWindowClosed = false;
        }
        else{
            selectedMarker=null;
            selectedMarkerOSM=null;
            AppState.getInstance().isTrackMarkerSelected=false;
        }
    }

    private void onCameraMoved() {
        CameraPosition cameraPos = mMap.getCameraPosition();

        cameraBearing = cameraPos.bearing;
        // Open info windows are re-anchored to the new bearing. The self marker is never
        // re-anchored here.
        if (marker1 != null && marker1!=selfMarker && marker1.isInfoWindowShown()) {
            Utils.UpdateMarkerInfoWindowAnchor(marker1, cameraBearing);
        }
        if (marker2 != null && marker2!=selfMarker && marker2.isInfoWindowShown()) {
            Utils.UpdateMarkerInfoWindowAnchor(marker2, cameraBearing);
        }

        if (selectedTag != null && selectedTag.isInfoWindowShown()) {
            Utils.UpdateMarkerInfoWindowAnchor(selectedTag, cameraBearing);
        }
        if (seekBarMarker != null && seekBarMarker.isInfoWindowShown()) {
            Utils.UpdateMarkerInfoWindowAnchor(seekBarMarker, cameraBearing);
        }
        MoveSelectedTag(cameraPos.target);

        DrawOutOfScreenMarkers();
    }

    private void onCameraMoveStarted(int reason) {
        // Gestures and API animations count as interaction and update lastInteractTime.
        // Developer-started animations do not.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            lastInteractTime = System.currentTimeMillis();
        }
    }

    private void onCameraZoomChanged(CameraPosition cameraPosition) {
        // Only a zoom change that ends at level 3 or below calls SetFocusToSettings. Staying at
        // the same low zoom does not call it again.
        if(prevZoom!=cameraPosition.zoom && cameraPosition.zoom<=3) {
            SetFocusToSettings();
        }
        // Save the current zoom value for next comapison
        prevZoom=cameraPosition.zoom;
    }

}
