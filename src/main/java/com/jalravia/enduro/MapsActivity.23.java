package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.osmdroid.views.MapView;

import appindex.IndexAction;
import indexactions.IndexActions;

/**
 * Map screen that runs on either Google Maps or osmdroid. Most selection state therefore comes in
 * pairs, such as selectedTag and selectedTagOSM, and both halves are cleared together.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    private static final String GROUPS = "Groups";

    private boolean ignoreOnInfoWindowClosed;

    /**
     * The last two clicked OSM markers. UpdateLineBetweenMarkersOSM draws between them.
     */
    private TrackMarker marker1OSM;
    private TrackMarker marker2OSM;
    private Marker marker1;
    private TrackMarker selfMarkerOSM;
    private GoogleMap mMap;
    private Marker selectedMarker;
    private TrackMarker selectedMarkerOSM;
    public Map<String, TrackMarker> otherTagsMapOSM;
    public Map<String, TrackMarker> selfTagsMapOSM;
    private int loadingGPXIndex;
    private boolean initialization;
    private PointListAdapter pointsAdapter;
    private TrackListAdapter tracksAdapter;
    private Activity activity;
    private MapView osmMap;
    private Context appContext;
    private Marker selectedTag;
    private TrackMarker selectedTagOSM;
    private TextView statusTextView;
    private SlidingUpPanelLayout sliding_layout;
    private long lastInteractTime;
    private FirebaseAnalytics mFirebaseAnalytics;

    public void LoadGPXFileByIndex(int position) {
        if (PermissionUtils.CheckStoragePermissionsRead(this)) {
            String filename = tracksAdapter.list.get(position).first;
            // A track already on the map is only focused. Any other file is loaded from disk.
            if (MyPropertiesLib.getInstance().GpxTracksOnTheMap.contains(filename)) {

                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    // The start and end point lists share indices, so index i is the same track in
                    // both. A track with a null start point is never matched.
                    for (int i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
                        Marker endPoint = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i);
                        Marker startPoint = MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i);
                        String nm = endPoint.getTitle().replace("\n", "");

                        // Matches by file name without ".gpx" against the title without newlines.
                        // For example, path "/tracks/ride.gpx" gives "ride", and title "ride\n"
                        // gives "ride".
                        if (startPoint != null && nm.equals(new File(filename).getName().replace(".gpx", ""))) {
                            try {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(endPoint.getPosition());
                                builder.include(startPoint.getPosition());
                                LatLngBounds bounds = builder.build();
                                MoveCamera(bounds, 0.4f);
                                endPoint.showInfoWindow();
                                AppState.getInstance().isTrackMarkerSelected = true;
                                SetSeekBarTrackData((List<Location>) endPoint.getTag());
                                FillTrackParameterValues(endPoint.getTitle(), endPoint.getSnippet());
                                DrawSpeedGraph(nm);
                                UpdateShareTrackButtonState();
                                // Only an expanded panel drops to anchored. A collapsed or
                                // anchored panel is left as it is.
                                if (sliding_layout != null && sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                            } catch (Exception e) {
                                // A failure here is only printed. The break below still runs, so
                                // later tracks with the same name are never tried.
                                System.err.println(e.getLocalizedMessage());
                            }
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
                        TrackMarker endPoint = AppState.getInstance().GPXtracksEndPointsOSM.get(i);
                        TrackMarker startPoint = AppState.getInstance().GPXtracksStartPointsOSM.get(i);
                        String nm = endPoint.getTitle().replace("\n", "");

                        if (startPoint != null && nm.equals(new File(filename).getName().replace(".gpx", ""))) {
                            try {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                // OSM positions are converted to LatLng so both map types use the
                                // same MoveCamera bounds path.
                                builder.include(new LatLng(endPoint.getPosition().getLatitude(), endPoint.getPosition().getLongitude()));
                                builder.include(new LatLng(startPoint.getPosition().getLatitude(), startPoint.getPosition().getLongitude()));
                                LatLngBounds bounds = builder.build();
                                MoveCamera(bounds, 0.4f);
                                endPoint.showInfoWindow();
                                AppState.getInstance().isTrackMarkerSelectedOSM = true;
                                SetSeekBarTrackData((List<Location>) endPoint.getTag());
                                FillTrackParameterValues(endPoint.getTitle(), endPoint.getSnippet());
                                DrawSpeedGraph(nm);
                                UpdateShareTrackButtonState();
                                if (sliding_layout != null && sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                            } catch (Exception e) {
                                System.err.println(e.getLocalizedMessage());
                            }
                            break;
                        }
                    }
                }
            }
            else {
                File track = new File(filename);
                if (track.exists()) {
                    // Set before the load starts, so the list row is already recorded when
                    // LoadGPXFile runs.
                    this.loadingGPXIndex = position;

                    LoadGPXFile(track);
                }
            }
        }
    }

    public void LogEvent(String name, boolean value) {
        if (mFirebaseAnalytics != null && !initialization) {
            // The event name is built from the arguments, so LogEvent("sound", true) sends
            // "eva_sound_true". Nothing is sent while initialization is true or analytics is
            // absent.
            mFirebaseAnalytics.logEvent("eva_" + name + "_" + value, null);
        }
    }

    public void OSMInfoWindowClosed(TrackMarker marker) {
        // A null marker clears every selection on both map types and refreshes the tag buttons.
        if (marker == null) {
            selectedTagOSM = null;
            selectedTag = null;
            selectedMarkerOSM = null;
            selectedMarker = null;
            UpdateTagButtonsState();
            return;
        }

        // Tags longer than 35 characters belong to tag markers, as in OSMMarkerClicked. Closing
        // one clears only the tag selection.
        if (marker.getTag() != null && marker.getTag().toString().length() > 35) {
            selectedTagOSM = null;
            selectedTag = null;
            UpdateTagButtonsState();
            return;
        }
        // Closing any other marker clears the marker selection but leaves the tag selection and
        // the buttons unchanged.
        selectedMarkerOSM = null;
        selectedMarker = null;
    }

    public void OSMMarkerClicked(TrackMarker marker) {
        if (marker.getTag() != null) {
            // Keeps the last two clicked markers. Clicking A, then B, then C gives (A), then
            // (A,B), then (B,C).
            if (marker1OSM != null && marker2OSM != null) {
                marker1OSM = marker2OSM;
                marker2OSM = marker;
            } else if (marker1OSM != null)
                marker2OSM = marker;
            else if (marker1OSM == null && marker2OSM == null)
                marker1OSM = marker;
            UpdateLineBetweenMarkersOSM();
            // The tag length decides which selection this marker becomes. The other selection is
            // cleared.
            if (marker.getTag().toString().length() > 35) {
                selectedTagOSM = marker;
                selectedMarkerOSM = null;
            }
            else {
                selectedTagOSM = null;
                selectedTag = null;
                UpdateTagButtonsState();
                selectedMarkerOSM = marker;
            }
            UpdateTagButtonsState();
            // Compares simple class names, so only an ArrayList tag counts as a track. Any other
            // List type goes to the else branch.
            if (marker.getTag().getClass().getSimpleName().equals(new ArrayList<Location>().getClass().getSimpleName())) {
                SetSeekBarTrackData((List<Location>) marker.getTag());
                // The clicked marker may be a start or an end point. Either index works because
                // the two lists are parallel, and the title and snippet always come from the end
                // point.
                int groupIndex = AppState.getInstance().GPXtracksStartPointsOSM.indexOf(marker);
                if (groupIndex < 0)
                    groupIndex = AppState.getInstance().GPXtracksEndPointsOSM.indexOf(marker);
                if (groupIndex >= 0) {
                    TrackMarker endPoint = AppState.getInstance().GPXtracksEndPointsOSM.get(groupIndex);
                    FillTrackParameterValues(endPoint.getTitle(), endPoint.getSnippet());
                    DrawSpeedGraph(endPoint.getTitle().replace("\n", ""));
                }
                UpdateShareTrackButtonState();

                AppState.getInstance().isTrackMarkerSelectedOSM = true;
            }
            else {
                AppState.getInstance().isTrackMarkerSelectedOSM = false;
            }

            // For the self marker while a recording file exists, the text is overwritten with the
            // recording file name and recordingStr.
            if (marker == selfMarkerOSM && MyPropertiesLib.getInstance().gpxFilePath != null)
                FillTrackParameterValues(new File(MyPropertiesLib.getInstance().gpxFilePath).getName(), MyPropertiesLib.getInstance().recordingStr);
        }
    }

    public boolean RequestPermissionsStorage(Context context, int permissionRequestCode) {
        // On TV this always returns false and never asks for anything.
        if (MyPropertiesLib.getInstance().isTV)
            return false;

        // On API 30 and higher, when the flag is set, all-files access can only be granted in the
        // system settings screen for this package. The method returns false until the user grants
        // it there, so callers must check again later.
        if (AppState.getInstance().requestPermissionStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                Uri uri = Uri.parse("package:com.jalravia.enduro");
                intent.setData(uri);
                startActivity(intent);
                return false;
            }
            return true;
        }

        // Older path: the runtime permission dialog. The result comes back with
        // permissionRequestCode, and context must be an Activity for the cast to work.
        if (!PermissionUtils.CheckStoragePermissions(context)) {
            ActivityCompat.requestPermissions((Activity) context, PermissionUtils.GetStoragePermissionsStringArray(), permissionRequestCode);
            return false;
        }
        return true;
    }

    public void ShareGPXTrackByInd(int position)
    {
        if (PermissionUtils.CheckStoragePermissionsRead(this)) {
            File track = new File(tracksAdapter.list.get(position).first);
            if (track.exists())
                ShareGPXTrack(track);
        }
    }

    public void SharePointByInd(int position) {
        Marker point = pointsAdapter.list.get(position);
        if (point != null)
            SharePoint(point);
    }

    public void ShowPointByIndex(int position) {
        try {
            Marker point = pointsAdapter.list.get(position);
            if (point != null) {
                selectedTag = point;
                // The point's tag is the key into both OSM maps. If both contain it, the match in
                // otherTagsMapOSM wins because it is applied last.
                if (selfTagsMapOSM.containsKey(point.getTag())) {
                    TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                    TrackMarker selected = selfTagsMapOSM.get(selectedTag.getTag());
                    if (selected != null)
                        selected.showInfoWindow();
                    selectedTagOSM = selected;
                }
                if (otherTagsMapOSM.containsKey(selectedTag.getTag())) {
                    TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                    TrackMarker selected = otherTagsMapOSM.get(selectedTag.getTag());
                    if (selected != null)
                        selected.showInfoWindow();
                    selectedTagOSM = selected;
                }
                UpdateTagButtonsState();
                if (sliding_layout != null && sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                // Both maps are moved: Google at zoom 12 and OSM at zoom 14. If mMap is null, the
                // exception is caught and the remaining steps are skipped.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point.getPosition(), 12));
                AnimateCameraOSM(point.getPosition(), 14d);
                // Set before showInfoWindow and reset 500 ms later. It covers info-window changes
                // caused by showing this point.
                ignoreOnInfoWindowClosed = true;
                point.showInfoWindow();
                statusTextView.postDelayed(this::ResetIgnoreOnInfoWindowClosed, 500);
            }
        }
        catch (Exception e)
        {
            System.err.println(e.getLocalizedMessage());
        }
    }

    /**
     * If both ad sources are loaded, both are shown one after the other.
     */
    public void ShowRewardedAd() {
        if (AppState.getInstance().mRewardedAd != null) {
            AppState.getInstance().mRewardedAd.show(this, rewardItem -> onRewardEarned(rewardItem));
        }

        if (AppState.getInstance().mRewardedTappx != null) {
            LogEvent("ev_rewarded_ad", "tappx", "show");
            AppState.getInstance().mRewardedTappx.show();
        }
    }

    public void ShowRewardedAdClick() {
        ShowRewardedAd();
    }

    public void autoZoom(View v) {
        AutoZoom(true);
        // A manual auto-zoom counts as an interaction, so lastInteractTime is updated.
        lastInteractTime = System.currentTimeMillis();
    }

    public void changeGroup(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

        builder.s(getString(R.string.choose_the_group));
        ArrayList<PublicGroupItem> names = new ArrayList<>();
        // When msm is true, group names that contain a comma are left out. For example, "a,b" is
        // skipped.
        if (AppState.getInstance().msm == true)
            for (String name:AutoCompletePreference.GROUPS) {
                if (!name.contains(","))
                    names.add(new PublicGroupItem(name, ""));
            }
        else
            for (String name:AutoCompletePreference.GROUPS)
                names.add(new PublicGroupItem(name, ""));
        // The "new group" entry comes after the private groups and before the public ones. getView
        // styles rows by this text, so a group with the same name would be styled as an action.
        names.add(new PublicGroupItem(getString(R.string.new_group), ""));
        for (String name:AutoCompletePreference.PUBLICGROUPS) {
            String desc = "";

            if (AppState.getInstance().publicGroupsFromRemoteConfig != null) {
                for (PublicGroupItem item:AppState.getInstance().publicGroupsFromRemoteConfig) {
                    // If several remote items share the name, the last one's description wins.
                    if (Objects.equals(item.n, name))
                        desc = item.d;
                }
            }
            // The generic description is used only when no remote description exists and
            // Utils.isGroupPablic accepts the name.
            if (desc.isEmpty() && Utils.isGroupPablic(name))
                desc = appContext.getString(R.string.publ_gr_descr);
            names.add(new PublicGroupItem(name, desc));
        }
        if (AppState.getInstance().readPublicGroupsRequest) {
            names.add(new PublicGroupItem(getString(R.string.make_public_request), getString(R.string.make_public_request_descr)));
        }
        ArrayAdapter<PublicGroupItem> groupsAdapter = new ArrayAdapter<PublicGroupItem>(this, R.layout.groups_dialog_customlist, R.id.nameTV, names) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(R.id.nameTV);
                String name = names.get(position).n;
                textView.setText(name);
                // Both branches set color and size because recycled row views keep the previous
                // row's styling.
                if (name.equals(getString(R.string.new_group)) || name.equals(getString(R.string.make_public_request))) {
                    textView.setTextColor(getResources().getColor(R.color.blue));
                    textView.setTextSize(15);
                }
                else {
                    textView.setTextColor(getResources().getColor(R.color.colorBlack));
                    textView.setTextSize(16);
                }
                TextView descrTV = view.findViewById(R.id.descrTV);
                if (names.get(position).d.isEmpty())
                    descrTV.setVisibility(android.view.View.GONE);
                else {
                    descrTV.setText(names.get(position).d);
                    descrTV.setVisibility(android.view.View.VISIBLE);
                }
                ImageView iconIV = view.findViewById(R.id.iconIV);
                // INVISIBLE rather than GONE keeps the space for the icon, so names stay aligned.
                if (AutoCompletePreference.PUBLICGROUPS.contains(name))
                    iconIV.setVisibility(android.view.View.VISIBLE);
                else {
                    iconIV.setVisibility(android.view.View.INVISIBLE);
                }
                return view;
            }
        };
        builder.setAdapter(groupsAdapter, (dialog, which) -> onGroupChosen(names, dialog, which));
        builder.u();
    }

    public IndexAction getIndexApiAction() {
        return IndexActions.create("Enduro Tracker", "http://maps-app.example");
    }

    public List<String> getSharedPreferenceStringList(Context context, String key) {
        // The list is stored as a count under key+"size" plus one entry per index. For example,
        // key "g" with size 2 reads "g0" and "g1". A missing entry reads as "" and a missing count
        // as an empty list.
        int size = context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getInt(key + "size", 0);
        List<String> list = new ArrayList();

        for (int i = 0; i < size; i++)
            list.add(context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getString(key + i, ""));

        return list;
    }

    public void mapMoveDownClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            // The Google step is 1/8 of the visible latitude span, and the OSM step is 1/10. A
            // span of 0.8° gives a 0.1° step on Google and 0.08° on OSM.
            double dv = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lat = loc.latitude - dv;
            loc = new LatLng(lat, loc.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        // Each branch runs only when its map is non-null. The current zoom level is kept.
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double dv = Math.abs(osmMap.getProjection().J().getLatitude() - osmMap.getProjection().B().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lat = loc.latitude - dv;
            AnimateCameraOSM(new LatLng(lat, loc.longitude), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveLeftClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            // Left and right moves also use the latitude span as the longitude step.
            double dv = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lng = loc.longitude - dv;
            loc = new LatLng(loc.latitude, lng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double dv = Math.abs(osmMap.getProjection().J().getLatitude() - osmMap.getProjection().B().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lng = loc.longitude - dv;
            AnimateCameraOSM(new LatLng(loc.latitude, lng), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveRightClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            double dv = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lng = loc.longitude + dv;
            loc = new LatLng(loc.latitude, lng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double dv = Math.abs(osmMap.getProjection().J().getLatitude() - osmMap.getProjection().B().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lng = loc.longitude + dv;
            AnimateCameraOSM(new LatLng(loc.latitude, lng), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveUpClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            double dv = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lat = loc.latitude + dv;
            loc = new LatLng(lat, loc.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double dv = Math.abs(osmMap.getProjection().J().getLatitude() - osmMap.getProjection().B().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lat = loc.latitude + dv;
            AnimateCameraOSM(new LatLng(lat, loc.longitude), osmMap.getZoomLevelDouble());
        }
    }

    public void mapTypeClick(View v) {
        String[] items = MyPropertiesLib.getInstance().IsGoogleMaps() ? getResources().getStringArray(R.array.listArray) : getResources().getStringArray(R.array.listArrayOSM);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.r(R.string.map_type);
        // mapType is 1-based, while the dialog index is 0-based. For example, mapType 1 checks the
        // first item.
        builder.setSingleChoiceItems(items, MyPropertiesLib.getInstance().mapType - 1, (dialog, which) -> onMapTypeChosen(dialog, which));
        builder.u();
    }

    public void nextMarker(View v) {
        SelectMarker(false);
    }
}
