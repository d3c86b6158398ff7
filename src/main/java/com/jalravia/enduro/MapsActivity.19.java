package com.jalravia.enduro;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.h0_2;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.io.IOException;

public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    private float displayDensity;
    private int iconSize;
    private String defaultGroup;
    private Preference namePreference;
    private String gpxFolder;
    private int textColorInd;
    private int iconColorInd;
    private String CurrentDeviceID;
    private String CurrentDeviceName;
    private TrackListAdapter tracksAdapter;
    private ListPreference mapTypePreference;
    private long minutesToShow;
    private long reliableAccuracy;
    private long lastInteractTime;

    private Context appContext;
    private SwitchCompat itemBeaconSwitch;
    private boolean isAutoStart;
    private File loadGPXFile;

    private boolean ignoreOnInfoWindowClosed;

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equalsIgnoreCase("autostart_switch")) {
            boolean boolValue = (Boolean) newValue;
            // Boot permissions are requested only when turning the switch on while autostart is
            // not yet enabled; 108 is the request code.
            if (boolValue && !isAutoStart)
                PermissionUtils.RequestBootPermissions(this, 108);
            UpdateBooleanSettings(key, boolValue);
        }

        if (key.equalsIgnoreCase("keepscron_switch")) {
            boolean boolValue = (Boolean) newValue;
            UpdateBooleanSettings(key, boolValue);
        }

        if (key.equalsIgnoreCase("update_gps_delay")) {
            // Only 1 to 4 characters are accepted, which already limits the value to 9999 before
            // the 3600 check.
            if (newValue.toString().length() == 0 || newValue.toString().length() > 4) {
                // Returning false rejects the change, so the framework keeps the old value.
                return false;
            }
            int intValue = 0;
            try {
                intValue = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException nfe) {
                System.err.println(nfe.getLocalizedMessage());
            }
            // Limit is 3600 seconds, one hour.
            if (intValue > 60 * 60) {//Maximal value is 3600 seconds
                return false;
            }
            UpdateStringSettings(key, (String) newValue);
        }

        if (key.equalsIgnoreCase("groupid_text")) {
            AutoCompletePreference editTextPreference = (AutoCompletePreference) preference;
            if (editTextPreference.getEditText() != null)
                newValue = editTextPreference.getEditText().getText().toString();//String user input
            if (newValue.toString().length() != 0) {
                ClearAutoComplMultGroups();
                String newGroupName = Utils.CleanGroupName(newValue.toString());
                // A non-empty result is a message for the user; the name is still replaced by a
                // valid one below.
                String tstGrName = Utils.IsGroupNameValid(newGroupName, appContext, AppState.getInstance().msm);
                if (tstGrName.length() > 0)
                    ShowToast(tstGrName);
                newGroupName = Utils.GetValidGroupName(newGroupName, AppState.getInstance().msm, defaultGroup);
                UpdateStringSettings(key, newGroupName);
                preference.setSummary(newGroupName);
                if (editTextPreference.getEditText() != null) {
                    editTextPreference.SetText(newGroupName);//there we can save String in SettingsActivity
                }
                if (statusTextView != null) {
                    final String validGroupName = newGroupName;
                    // Store the validated group name once the preference change has been applied
                    statusTextView.postDelayed(() -> {
                        SharedPreferences.Editor editor1 = preference.getSharedPreferences().edit();
                        editor1.putString("groupid_text", validGroupName);
                        editor1.apply();
                    }, 0L);
                }
            } else
                return false;
        }
        if (key.equalsIgnoreCase("example_text")) {
            // A device name must have 1 to 15 characters.
            if (newValue.toString().length() == 0 || newValue.toString().length() > 15)
                return false;
            String str = (String) newValue;
            UpdateStringSettings(key, str);
            preference.setSummary(str);
            // Text color index 0 means a random color for each redraw.
            int markerColor = textColorInd == 0 ? GetRandomColor() : Utils.getColorFromIndex(textColorInd);
            Bitmap bmp = Utils.DrawBitmap2(CurrentDeviceName, markerColor, iconColorInd,
                    MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, false);
            preference.setIcon(new BitmapDrawable(getResources(), bmp));
            namePreference = preference;
        }

        // Keys are tested one after another, not with else-if; each key matches only one block
        // below.
        String str = (String) newValue.toString();
        if (key.equalsIgnoreCase("update_gps_delay")) {
            // A delay of "0" is shown as the fastest update rate.
            if (str.equalsIgnoreCase("0")) {
                preference.setSummary(R.string.as_fast_as_possible);
            } else {
                preference.setSummary(str);
            }
        }
        if (key.equalsIgnoreCase("icon_color")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listColor)[iconColorInd]);
            // No icon is redrawn while propInitialization is set.
            if (!AppState.getInstance().propInitialization) {
                int markerColor = textColorInd == 0 ? GetRandomColor() : Utils.getColorFromIndex(textColorInd);
                Bitmap bmp = Utils.DrawBitmap2(CurrentDeviceName, markerColor, iconColorInd,
                        MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, false);
                // namePreference is set only after an "example_text" change has run in this
                // activity.
                if (namePreference != null) {
                    namePreference.setIcon(new BitmapDrawable(getResources(), bmp));
                }
            }
        }

        if (key.equalsIgnoreCase("icon_text_color")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listColor)[textColorInd]);
            if (!AppState.getInstance().propInitialization) {
                int markerColor = textColorInd == 0 ? GetRandomColor() : Utils.getColorFromIndex(textColorInd);
                Bitmap bmp = Utils.DrawBitmap2(CurrentDeviceName, markerColor, iconColorInd,
                        MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, false);
                if (namePreference != null) {
                    namePreference.setIcon(new BitmapDrawable(getResources(), bmp));
                }
            }
        }

        if (key.equalsIgnoreCase("markers_text_color")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listMarkerTextColor)[MyPropertiesLib.getInstance().markersTextColorInd]);

        }

        if (key.equalsIgnoreCase("marker_type")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listMarkerType)[MyPropertiesLib.getInstance().markerType]);
            if (!AppState.getInstance().propInitialization) {
                int markerColor = textColorInd == 0 ? GetRandomColor() : Utils.getColorFromIndex(textColorInd);
                Bitmap bmp = Utils.DrawBitmap2(CurrentDeviceName, markerColor, iconColorInd,
                        MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, false);
                if (namePreference != null) {
                    namePreference.setIcon(new BitmapDrawable(getResources(), bmp));
                }
            }
        }

        if (key.equalsIgnoreCase("map_type")) {
            UpdateStringSettings(key, str);
            if (MyPropertiesLib.getInstance().IsGoogleMaps())
                preference.setSummary(getResources().getStringArray(R.array.listArray)[MyPropertiesLib.getInstance().mapType - 1]);
            else
                preference.setSummary(getResources().getStringArray(R.array.listArrayOSM)[MyPropertiesLib.getInstance().mapType - 1]);
            mapTypePreference = (ListPreference) preference;
        }

        if (key.equalsIgnoreCase("map_base")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listMapBase)[MyPropertiesLib.getInstance().mapBase - 1]);
            // Changing the map base swaps the map type choices between the Google and OSM lists,
            // and the summary is rebuilt from the matching list.
            if (mapTypePreference != null) {
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    mapTypePreference.setEntries(R.array.listArray);
                    mapTypePreference.setEntryValues(R.array.listValues);
                    String summary = getResources().getStringArray(R.array.listArray)[MyPropertiesLib.getInstance().mapType - 1];
                    mapTypePreference.setSummary(summary);
                } else {
                    mapTypePreference.setEntries(R.array.listArrayOSM);
                    mapTypePreference.setEntryValues(R.array.listValuesOSM);
                    String summary = getResources().getStringArray(R.array.listArrayOSM)[MyPropertiesLib.getInstance().mapType - 1];
                    mapTypePreference.setSummary(summary);
                }
            }
        }
        if (key.equalsIgnoreCase("meas_units")) {
            UpdateStringSettings(key, str);
            preference.setSummary(getResources().getStringArray(R.array.listUnits)[MyPropertiesLib.getInstance().units]);
        }

        if (key.equalsIgnoreCase("hours_to_show")) {
            UpdateStringSettings(key, str);
            // Under 60 minutes is shown as a quarter hour; otherwise whole hours, e.g. 150 minutes
            // shows "2".
            if (minutesToShow < 60)
                preference.setSummary("1/4");
            else
                preference.setSummary(Long.toString((long) (minutesToShow / 60.0F)));
        }

        if (key.equalsIgnoreCase("rel_acc")) {
            UpdateStringSettings(key, str);
            preference.setSummary(Long.toString(reliableAccuracy));
        }

        if (key.equalsIgnoreCase("gpx_folder")) {
            UpdateStringSettings(key, str);
            preference.setSummary(gpxFolder);
        }

        return true;
    }

    private boolean onOsmMapTouch(View v, MotionEvent event) {
        lastInteractTime = System.currentTimeMillis();
        // Returning false leaves the touch unconsumed, so the map still pans and zooms; only the
        // time of use is noted.
        return false;
    }

    private FirebaseAuth mAuth;

    private Activity activity;

    private void onAuthTokenTask(Task task) {
        if (task.isSuccessful()) {
            MyPropertiesLib.getInstance().cur = mAuth.d();
        }
    }

    /**
     * The group is checked again because the first group may have changed while the download was
     * running.
     */
    private void onTrackFileDownloaded(String groupName, String cft, int itemCount,
            com.google.firebase.storage.d_2.a_2 taskSnapshot) {
        // Tracks of groups other than the current one are ignored
        if (!groupName.equals(Utils.GetFirstGroup())) {
            return;
        }
        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add(cft);
        StartToLoadDownloadedTracks(itemCount);
    }

    private void onTrackFileDownloadFailed(String groupName, int itemCount, Exception exception) {
        if (!groupName.equals(Utils.GetFirstGroup())) return;
        // An empty entry stands for this item so each listed file still adds exactly one entry.
        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
        StartToLoadDownloadedTracks(itemCount);
        ShowToast(exception.getLocalizedMessage());
    }

    private void onTrackMetadataLoaded(String groupName, com.google.firebase.storage.l_2 item, int itemCount,
            com.google.firebase.storage.k_2 storageMetadata) {
        if (groupName.equals(Utils.GetFirstGroup())) {
            String DeviceID = storageMetadata.w("DeviceID");// Retrieve custom metadata
            String UserName = storageMetadata.w("UserName");// Retrieve custom metadata
            String fileName = storageMetadata.x();
            if (DeviceID != null) {
                // Check for an existing local track with the same name
                boolean trackPathEmpty = tracksAdapter.GetTrackPathInListByName(fileName).isEmpty();
                // An own track already in the list is taken from its local path rather than
                // downloaded again.
                if (DeviceID.equals(CurrentDeviceID) && !trackPathEmpty) {
                    // Own track that is already in the list: load the local file instead of downloading it
                    if (!groupName.equals(Utils.GetFirstGroup())) return;
                    if (DeviceID.equals(CurrentDeviceID)) {
                        try {
                            String localPath = tracksAdapter.GetTrackPathInListByName(fileName);
                            MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add(localPath);
                        } catch (Exception ex) {
                            ShowToast(ex.getMessage());
                        }
                    } else {
                        // Reached only if DeviceID stops matching between the two checks; an empty
                        // entry keeps the count per item.
                        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
                    }
                    StartToLoadDownloadedTracks(itemCount);
                } else {
                    String pathname = fileName;
                    File cacheDir = getApplicationContext().getCacheDir();
                    File file = new File(cacheDir, pathname);
                    String trackFr = groupName + "/" + UserName;
                    // Maps the cache path to "group/user", for example "riders/Alex".
                    MyPropertiesLib.getInstance().GPXtracksfromGroup.put(file.getPath(), trackFr);
                    String cft = file.getPath();
                    // The file name comes from remote metadata, so it is only downloaded if it
                    // stays inside the cache folder and is not already listed.
                    if (isInsideFolder(cacheDir, file) && tracksAdapter.IsFilePathExistsInTrackList(cft) == false) {
                        // The entry is added at the top before the download ends, so later
                        // listings see the path as already present.
                        tracksAdapter.list.add(0, new Pair<String, String>(cft, ""));
                        tracksAdapter.notifyDataSetChanged();
                        item.g(file)
                                .addOnSuccessListener(taskSnapshot -> onTrackFileDownloaded(groupName, cft, itemCount, taskSnapshot))
                                .addOnFailureListener(exception -> onTrackFileDownloadFailed(groupName, itemCount, exception));
                    } else {
                        if (!groupName.equals(Utils.GetFirstGroup())) return;
                        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
                        StartToLoadDownloadedTracks(itemCount);
                    }
                }
                if (DeviceID.equals(CurrentDeviceID)) {
                    // Mark the own track as shared
                    tracksAdapter.setShared(fileName, true);//true=Shared
                }
            } else if (groupName.equals(Utils.GetFirstGroup())) {
                MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
                StartToLoadDownloadedTracks(itemCount);
            }
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Comparing against the folder path plus a trailing separator stops a sibling such as
            // "cache2" from matching "cache"; canonical paths also resolve ".." in the remote file
            // name.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so no download starts for it.
            return false;
        }
    }

    private void onTrackMetadataFailed(String groupName, int itemCount, Exception exception) {
        if (!groupName.equals(Utils.GetFirstGroup())) return;
        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
        StartToLoadDownloadedTracks(itemCount);
    }

    private void onGroupFilesListed(String groupName, com.google.firebase.storage.h_2 listResult) {
        String firstGroup = Utils.GetFirstGroup();
        if (groupName.equals(firstGroup)) {
            // Every item gets itemCount, and each outcome (local path, downloaded path or empty
            // string) adds one entry to GPXtracksfromGroupToLoad.
            final int itemCount = listResult.b().size();
            for (com.google.firebase.storage.l_2 item : listResult.b()) {
                // All the items under listRef.
                item.h().addOnSuccessListener(storageMetadata -> onTrackMetadataLoaded(groupName, item, itemCount, storageMetadata))
                        .addOnFailureListener(exception -> onTrackMetadataFailed(groupName, itemCount, exception));
            }
        }
    }

    private void onSharedTracksError(Exception exception) {
        ShowToast(exception.getLocalizedMessage());
    }

    private void onStartupKmzFile(File file) {
        ShowToast(getResources().getString(R.string.loadingTrack) + System.lineSeparator() + file.getPath());
        LoadKMZfile(file);
    }

    private void onStartupGpxFile() {
        // loadGPXFile must be set before this runs; it is read here and by GpxLoadTask.
        ShowToast(getResources().getString(R.string.loadingTrack) + System.lineSeparator() + loadGPXFile.getPath());
        new GpxLoadTask().execute();
    }

    private TextView statusTextView;

    private void onAppRatingDone() {
        if (!MyPropertiesLib.getInstance().isTV)
            AppRater.app_launched(appContext);//show Ratin but  rate later
        // Consent is updated only when msm is set.
        if (AppState.getInstance().msm)
            UpdateConsentInformation();
    }

    private void onRemoteConfigFetched(com.google.firebase.remoteconfig.a_2 remoteConfig, Task task) {
        ReadRemoteConfigParameters(remoteConfig);
    }

    private void onTrackSaved(BSProgressDialog busyDialog, String cft, h0_2.b_2 taskSnapshot) {
        Utils.HideProgressDiallog(busyDialog);
        // Mark the uploaded track as shared
        tracksAdapter.setShared(cft, true); //true= Shared
        // Hours are shown as whole days, e.g. 72 hours shows 3.
        ShowToast(getString(R.string.sharedTrackVisibilityToast, AppState.getInstance().tracksHoursTodelete / 24L));
        // The shared list is reloaded so the uploaded track appears with the others.
        LoadSharedGPXTracks();
    }

    private void onTrackSaveFailed(BSProgressDialog busyDialog, Exception exception) {
        Utils.HideProgressDiallog(busyDialog);
// Handle unsuccessful uploads
        ShowToast(exception.getLocalizedMessage());
    }

    private void onAgreementAccepted(DialogInterface dialog, int which) {
        SetAgreementAccepted();
        // The beacon setting is saved as on only after the agreement is accepted.
        SetSettingsBooleanValue("beacon_switch", true);
    }

    private void onAgreementDeclined(DialogInterface dialog, int which) {
        // Declining turns the beacon switch back off.
        itemBeaconSwitch.setChecked(false);
    }

    private void onBatteryOptimizationConfirmed(DialogInterface button, int i) {
        ShowBatteryOptimizationSettings2();
    }

    /**
     * startButtonPressed chooses the request: 1 all permissions, 2 beacon permissions, 3 route
     * recording; other values request nothing.
     */
    private void onGpsDataInfoOk(int startButtonPressed, int permission, DialogInterface button, int i) {
// Remember that the warning has been shown
        AppState.getInstance().gpsDataWarningShown = true;
        // This flag lives only in AppState, unlike the saved variant below.
        if (startButtonPressed == 1) {
            RequestAllPermissions();
        }
        if (startButtonPressed == 2) {
            RequestBeaconPermissions();
        }
        if (startButtonPressed == 3) {
            RequestPermissionsRoutRecord(permission);
        }
    }

    private void onGpsDataInfoOkSaved(int startButtonPressed, int permission, DialogInterface button, int i) {
// Persist that the GPX data warning has been shown
        SharedPreferences sh55 = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor55 = sh55.edit();
        // Unlike the flag above, this is kept in the default preferences across restarts.
        editor55.putBoolean("gpsdatainfogpx", true);
        editor55.apply();
        if (startButtonPressed == 1) {
            RequestAllPermissions();
        }
        if (startButtonPressed == 2) {
            RequestBeaconPermissions();
        }
        if (startButtonPressed == 3) {
            RequestPermissionsRoutRecord(permission);
        }
    }

    private void onLocationSettingsOpen(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opening the screen only when an activity resolves avoids an ActivityNotFoundException on
        // devices without it.
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
    }

    private void onLocationSettingsCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        UpdateStatusText();
    }

    private void onMobileDataSettingsOpen(DialogInterface button, int i) {
        try {
            Intent intent = new Intent();
            // This explicit settings screen is not present on every device, hence the resolve
            // check and the catch.
            intent.setComponent(new ComponentName("com.android.settings"
                    , "com.android.settings.Settings$DataUsageSummaryActivity"));
            if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    private void resetIgnoreInfoWindowClosed() {
        // Clears the flag that makes the next info window close event ignored.
        ignoreOnInfoWindowClosed = false;
    }

    private void onPowerSaveSettingsOpen(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
    }

    private void onRewardEarned(RewardItem rewardItem) {
        AppState.getInstance().rewardedPremium = true;
        // The start time is kept with the reward so its duration can be measured from it.
        AppState.getInstance().reawardedPremiumTimeStart = System.currentTimeMillis();
        AppState.getInstance().msm = false;
        SetMsmFr();
    }

    private void showToastOnUi(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void onLoadGpxConfirmed(String loadedName, DialogInterface dialog, int which) {
        // GpxLoadTask takes no arguments, so the file to load is passed through loadGPXFile, which
        // must be set first.
        loadGPXFile = new File(loadedName);//load the file
        new GpxLoadTask().execute();
    }


}
