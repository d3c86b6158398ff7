package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.wearable.DataClient;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osmdroid.views.MapView;

import osm.GeoPosition;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {


    private final Map<String, Marker> markersMap;
    private final Map<String, Integer> markersColorsMap;
    private final Map<String, TrackMarker> markersMapOSM;
    private GoogleMap mMap;
    private MapView osmMap;
    private String CurrentDeviceID;
    private Context appContext;
    private ConsentForm consentForm;
    private ImageButton autozoomButton;
    private TextView statusTextView;
    private boolean isFollowSelectedOn;
    private boolean isAutomaticZoomOn;
    public Map<String, Marker> selfTagsMap;
    public Map<String, Marker> otherTagsMap;
    public Map<String, TrackMarker> selfTagsMapOSM;
    public Map<String, TrackMarker> otherTagsMapOSM;
    private final List<String> sheredTagIds;
    private float displayDensity;
    private float cameraBearing;
    private int iconSize;
    private long minutesToShow;
    private long reliableAccuracy;
    private ToneGenerator toneGen;
    private Activity activity;
    private List<Location> gpxListCur;
    private TrackListAdapter tracksAdapter;
    private PointListAdapter pointsAdapter;
    private BillingClient billingClient;


    /**
     * The index refers to the track list adapter. Nothing happens if the file is already gone.
     */
    public void DeleteTackByIndex(int i) {
        File toDelete = new File(this.tracksAdapter.list.get(i).first);
        if (toDelete.exists()) {
            DeleteTrack(toDelete, i);
        }
    }

    /**
     * Resets the group name display 4 seconds later. Does nothing before the status view exists.
     */
    public void FlashGroupNameText() {
        if (statusTextView == null) return;

        final MapsActivity act = this;
        statusTextView.postDelayed(() -> {
            act.resetGroupNameFlash();
        }, 4000L);
    }

    /**
     * True only when both the device ID and the first group match one of the listed values. Both
     * comparisons ignore case.
     */
    public boolean IsAdminPinMix() {
        return (CurrentDeviceID.equalsIgnoreCase("1905265d6e4b3294")
                || CurrentDeviceID.equalsIgnoreCase("7cb6fb6dddf64e82")
                || CurrentDeviceID.equalsIgnoreCase("c8a0373f7adf2239"))
                && (Utils.GetFirstGroup().equalsIgnoreCase("Pin-Mix")
                || Utils.GetFirstGroup().equalsIgnoreCase("mixwheels")
                || Utils.GetFirstGroup().equalsIgnoreCase("testtt"));
    }

    /**
     * Tries three sources in turn. Each later check runs only if the earlier ones did not report
     * enabled. A failing check is logged and treated as not enabled.
     */
    public boolean IsMobileDataEnabled() {
        boolean enabled = false;
        // system setting
        try {
            // A missing setting defaults to 1, so it counts as enabled.
            if (Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1) enabled = true;
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        // hidden ConnectivityManager API
        if (!enabled) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Calls the non-public getMobileDataEnabled by reflection. If it is absent or
                // inaccessible, the exception falls through to the next check.
                Method getMobileDataEnabled = Class.forName(connectivityManager.getClass().getName())
                        .getDeclaredMethod("getMobileDataEnabled");
                getMobileDataEnabled.setAccessible(true);
                enabled = (Boolean) getMobileDataEnabled.invoke(connectivityManager);
            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }
        // active network is a mobile one
        if (!enabled) {
            try {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // Counts only an active network of mobile type. No active network means false.
                enabled = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }
        return enabled;
    }

    /**
     * Rotates the camera to the bearing around target while keeping the current zoom. Each map
     * that is active and created is updated.
     */
    private void updateCameraBearing(LatLng target, float bearing) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(target)
                    .zoom(mMap.getCameraPosition().zoom)
                    .bearing(bearing)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            // The OSM orientation is passed as 360 - bearing, so a bearing of 90 becomes 270. The
            // animation runs 500 ms.
            osmMap.getController().animateTo(new GeoPosition(target.latitude, target.longitude),
                    osmMap.getZoomLevelDouble(), 500L, 360.0f - bearing);
        }
    }

    private void showFriend(String id, String groupName, double latitude, double longitude, float speed, int bearing,
                            long timeDiff, int accuracy, int avVector, int speedUnits, int markerColor, long currentTime,
                            boolean defaultOnly, boolean alarm) {
        // Returns early when the Google map is null, so OSM markers are not updated either in that
        // case. It also returns early when no group is selected.
        if (mMap == null || MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) return;
        try {
            LatLng location = new LatLng(latitude, longitude);

            float alpha = Utils.GetAlpha(timeDiff, currentTime, minutesToShow);

            // long ids belong to shared tag points
            if (id.length() > 35) {
                int ind = 0;
                if (!sheredTagIds.contains(id)) {
                    sheredTagIds.add(id);
                    pointsAdapter.setShared(id, true);
                }
                // A tag this device created is never moved or restyled here. Only its open info
                // window is refreshed.
                if (selfTagsMap.containsKey(id) || selfTagsMapOSM.containsKey(id)) {
                    if (selfTagsMap.containsKey(id)) {
                        Marker old = selfTagsMap.get(id);
                        if (old != null && old.isInfoWindowShown()) old.showInfoWindow();
                    }
                    if (selfTagsMapOSM.containsKey(id)) {
                        TrackMarker old = selfTagsMapOSM.get(id);
                        if (old != null && old.isInfoWindowShown()) old.showInfoWindow();
                    }
                } else {
                    String title = getString(R.string.point);
                    String snippet = "";
                    ArrayList<String> list = Utils.jsonStringToArray(groupName);
                    if (list.size() > 0) title = list.get(0);
                    if (list.size() > 1) snippet = list.get(1);
                    title = "*" + title + "*";
                    // Tag point icons use only the second index of the color code.
                    ind = Utils.getSecondDozen(markerColor);
                    if (!otherTagsMap.containsKey(id) && !otherTagsMapOSM.containsKey(id)) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .title(title)
                                .snippet(snippet)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_tag))
                                .alpha(alpha)
                                .anchor(0.5f, 0.5f)
                                .rotation(0.0f)
                                .flat(true)
                                .zIndex(minutesToShow);
                        Marker newPointMarker = mMap.addMarker(markerOptions);
                        pointsAdapter.addPoint(newPointMarker, false);
                        SetTagMarkerIcon(newPointMarker, ind);
                        if (newPointMarker != null) {
                            Utils.UpdateMarkerInfoWindowAnchor(newPointMarker, cameraBearing);
                            newPointMarker.setTag(id);
                        }
                        otherTagsMap.put(id, newPointMarker);
                        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                            TrackMarker otherPointMarker = new TrackMarker(osmMap, markerOptions, this);
                            otherPointMarker.setTag(id);
                            UpdateMarkerInfoWindowAnchorOSM(otherPointMarker);
                            SetTagMarkerIconOSM(otherPointMarker, ind);

                            otherTagsMapOSM.put(id, otherPointMarker);
                            osmMap.getOverlays().add(otherPointMarker);
                        }
                    } else {
                        if (otherTagsMap.containsKey(id)) {
                            Marker old = otherTagsMap.get(id);
                            if (old != null) {
                                old.setPosition(location);
                                old.setTitle(title);
                                old.setSnippet(snippet);
                                old.setAlpha(alpha);
                                SetTagMarkerIcon(old, ind);
                                // Calling showInfoWindow again redraws an open window so it shows
                                // the new title and snippet.
                                if (old.isInfoWindowShown()) old.showInfoWindow();
                            }
                        }
                        if (otherTagsMapOSM.containsKey(id)) {
                            TrackMarker old = otherTagsMapOSM.get(id);
                            if (old != null) {
                                old.setPosition(new GeoPosition(location.latitude, location.longitude));
                                old.setTitle(title);
                                old.setSnippet(snippet);
                                old.setAlpha(alpha);
                                SetTagMarkerIconOSM(old, ind);
                                if (old.isInfoWindowShown()) old.showInfoWindow();
                            }
                        }
                    }
                }
                UpdateTagButtonsState();
            } else {
                int ind1;
                int ind2;
                // True for codes 100 to 999 inclusive. This flag is passed on to icon and snippet
                // drawing.
                boolean threedigit = markerColor > 99 && markerColor < 1000;
                ind1 = Utils.getFirstDozen(markerColor);
                ind2 = Utils.getSecondDozen(markerColor);
                int textColor;

                // Index 0 selects a per-marker text color: the ID-derived color when ind1 is 0,
                // otherwise palette entry ind1. Any other index uses the map type's text color.
                if (MyPropertiesLib.getInstance().markersTextColorInd == 0) {
                    textColor = (ind1 == 0) ?
                            Utils.GetColorFromID(appContext, id, CurrentDeviceID) :
                            Utils.getColorFromIndex(ind1);
                } else {
                    textColor = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
                }
                // draw path
                if (MyPropertiesLib.getInstance().isPathOn && accuracy > 0 && accuracy < reliableAccuracy) {
                    DrawPath(id, location, ind1 == 0 && ind2 == 0 ? Utils.GetColorFromID(appContext, id, CurrentDeviceID) : ind2 == 0 ? Utils.getColorFromIndex(ind1) : Utils.getColorFromIndex(ind2));
                }
                // draw accuracy circle
                if (MyPropertiesLib.getInstance().IsGoogleMaps())
                    DrawCircle(id, location, accuracy);
                if (MyPropertiesLib.getInstance().IsOSM())
                    DrawCircleOSM(id, location, accuracy);
                // draw speed vector
                bearing = bearing % 360;
                float bearingFl = (float) bearing;
                DrawSpeedVector(id, location, speed, bearingFl, ind2, alpha, avVector);
                // build snippet
                String snippet = Utils.GetSnippetText(speed, timeDiff, currentTime, avVector,
                        speedUnits, bearing, threedigit, this);
                // zIndex orders markers by age so newer fixes draw above older ones. With
                // minutesToShow 30, a fix 5 minutes old gets 25. A timestamp ahead of currentTime
                // is capped at minutesToShow.
                long mins = TimeUnit.MILLISECONDS.toMinutes(currentTime) - TimeUnit.MILLISECONDS.toMinutes(timeDiff);
                float zIndex = (float) (minutesToShow - (mins));
                if (zIndex > minutesToShow) zIndex = minutesToShow;
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    if (markersMap.containsKey(id)) {
                        Marker old = markersMap.get(id);
                        old.setPosition(location);
                        old.setRotation(bearingFl);
                        Utils.UpdateMarkerInfoWindowAnchor(old, cameraBearing);
                        int oldValue = markersColorsMap.get(id);
                        String t = old.getTitle();
                        // The icon bitmap is rebuilt only when the title changes (ignoring case)
                        // or the color code changes. Other updates reuse the existing icon.
                        if ((t != null && groupName != null && !groupName.equalsIgnoreCase(t)) || oldValue != markerColor) {
                            old.setIcon(Utils.DrawBitmap(groupName, textColor, ind2, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, threedigit));
                            markersColorsMap.put(id, markerColor);
                        }
                        old.setTitle(groupName);
                        old.setSnippet(snippet);
                        // The tag holds the fix timestamp, replacing the id tag used by tag point
                        // markers.
                        old.setTag(timeDiff);
                        old.setAlpha(alpha);
                        old.setZIndex(zIndex);
                        if (old.isInfoWindowShown()) old.showInfoWindow();
                        if (defaultOnly)
                            DrawAnimatedCircle(id);
                        if (alarm && toneGen != null)
                            Utils.MakeSound(speed);
                        if (isFollowSelectedOn && old.isInfoWindowShown()) AutoZoom(false);
                    } else {
                        BitmapDescriptor bmp = Utils.DrawBitmap(groupName, textColor, ind2, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, threedigit);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .title(groupName)
                                .snippet(snippet)
                                .icon(bmp)
                                .anchor(0.5f, 0.5f)
                                .rotation(bearingFl)
                                .flat(true)
                                .zIndex(zIndex);

                        Marker newMarker = mMap.addMarker(markerOptions);
                        newMarker.setTag(timeDiff);

                        Utils.UpdateMarkerInfoWindowAnchor(newMarker, cameraBearing);
                        newMarker.setAlpha(alpha);
                        markersMap.put(id, newMarker);
                        markersColorsMap.put(id, markerColor);
                    }
                }
                if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                    if (markersMapOSM.containsKey(id)) {
                        TrackMarker old = markersMapOSM.get(id);
                        // markersColorsMap is shared by the Google and OSM marker sets, keyed by
                        // the same id.
                        int oldValue1 = markersColorsMap.get(id);
                        String t = old.getTitle();
                        if ((t != null && groupName != null && !groupName.equalsIgnoreCase(t)) || oldValue1 != markerColor) {
                            Bitmap bitmap = Utils.DrawBitmap2(groupName, textColor, ind2, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, threedigit);
                            old.setIcon(new BitmapDrawable(getResources(), bitmap));
                            markersColorsMap.put(id, markerColor);
                        }
                        old.setPosition(new GeoPosition(location.latitude, location.longitude));
                        old.setRotation(bearingFl);
                        UpdateMarkerInfoWindowAnchorOSM(old);
                        old.setTitle(groupName);
                        old.setSnippet(snippet);
                        old.setTag(timeDiff);
                        old.setAlpha(alpha);

                        if (old.isInfoWindowShown()) old.showInfoWindow();
                        if (defaultOnly)
                            DrawAnimatedCircleOSM(id);
                        if (alarm && toneGen != null)
                            Utils.MakeSound(speed);
                        if (isFollowSelectedOn && old.isInfoWindowShown()) AutoZoom(false);
                    } else {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .title(groupName)
                                .snippet(snippet)
                                .anchor(0.5f, 0.5f)
                                .rotation(bearingFl)
                                .flat(true)
                                .zIndex(zIndex);
                        TrackMarker newMarker = new TrackMarker(osmMap, markerOptions, this);

                        Bitmap bitmap = Utils.DrawBitmap2(groupName, textColor, ind2, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, threedigit);
                        newMarker.setIcon(new BitmapDrawable(getResources(), bitmap));
                        newMarker.setTag(timeDiff);
                        newMarker.setAlpha(alpha);
                        UpdateMarkerInfoWindowAnchorOSM(newMarker);

                        osmMap.getOverlays().add(newMarker);
                        markersMapOSM.put(id, newMarker);
                        markersColorsMap.put(id, markerColor);

                    }
                }
            }
            // Connecting lines are refreshed after every update, including tag point updates.
            UpdateLineBetweenMarkers();
            UpdateLineBetweenMarkersOSM();
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Returns false instead of throwing for any failure inside the loop, including a rejected
     * entry or a failed mkdirs. Entries extracted before the failure stay on disk. Only the final
     * close can still throw.
     */
    public static boolean unzip(File zipfile, File directory) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
        try {
            String targetPath = directory.getCanonicalPath();
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                // reject entries that would be written outside the target directory
                String canonicalPath = file.getCanonicalPath();
                // The canonical path resolves ".." and links, so an entry such as "../x" is
                // refused. An entry that resolves to the target directory itself is allowed.
                if (!canonicalPath.equals(targetPath) && !canonicalPath.startsWith(targetPath + File.separator))
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                // A file entry's parent directories are created first, because zip files need not
                // contain explicit directory entries.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = zis.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            zis.close();
        }
        return true;
    }
}
