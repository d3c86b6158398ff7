/*
 * Static helpers that check and request Android runtime permissions, grouped as location, network,
 * storage, notifications and boot. Check methods combine checkSelfPermission results and adjust
 * for SDK level and for singleton flags: isTV and doNotAskBackgroundLocation from MyPropertiesLib,
 * and requestPermissionStorage from AppState. The matching Get…StringArray methods build the lists
 * to pass to a permission request. Background location is handled apart through an explanation
 * dialog, and either of its buttons sets doNotAskBackgroundLocation, which later checks honour.
 * Request methods cast the Context to Activity, so they need an Activity context.
 */
package com.jalravia.enduro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalravia.enduro.lib.MyPropertiesLib;

import java.util.ArrayList;
import java.util.Collections;

public class PermissionUtils {


    /**
     * All four checks run before the TV test; on a TV only beacon and storage permissions decide
     * the result, elsewhere boot and notification permissions must also be granted.
     */
    public static boolean CheckAllPermissions(Context context) {
        boolean hasBeaconPerm = CheckBeaconPermissions(context);
        boolean hasStoragePerm = CheckStoragePermissions(context);
        boolean hasBootPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED;
        boolean hasNotificationPerm = CheckNotificationsPermissions(context);
        MyPropertiesLib myProp = MyPropertiesLib.getInstance();
        if (myProp.isTV) {
            return hasBeaconPerm && hasStoragePerm;
        }
        return hasBeaconPerm && hasStoragePerm && hasBootPerm & hasNotificationPerm;

    }

    /**
     * Does nothing below Android 11 (R) or once the user has answered the background-location
     * dialog; otherwise shows that dialog when background location is not granted, passing the
     * request code through.
     */
    public static void CheckBackgroundLocation(Context context, int INITIAL_REQUEST_BACKGROUND) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MyPropertiesLib myProp = MyPropertiesLib.getInstance();
            if (myProp.doNotAskBackgroundLocation) return;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                RequestGPSInBackgroundPermission(context, INITIAL_REQUEST_BACKGROUND);

        }
    }

    /**
     * Beacon use needs location, network and notification permissions together, matching the list
     * from GetBeaconPermissionsStringArray.
     */
    public static boolean CheckBeaconPermissions(Context context) {
        boolean hasGPSPerms = CheckGPSPermissions(context);
        boolean hasNetworkPerm = CheckNetworkPermissions(context);
        boolean hasNotificationPerm = CheckNotificationsPermissions(context);

        return hasGPSPerms && hasNetworkPerm && hasNotificationPerm;
    }

    public static boolean CheckGPSFinePermission(Context context) {
        int permissionState = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fine and coarse location are both required; on a TV that is enough, while on Android 10 (Q)
     * and later background location is also required, so a device on Q with only fine and coarse
     * granted gets false.
     */
    public static boolean CheckGPSPermissions(Context context) {
        boolean hasFineLocationPermission = CheckGPSFinePermission(context);

        boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasAllGPSPermissions = hasFineLocationPermission && hasCoarseLocationPermission;
        MyPropertiesLib myProp = MyPropertiesLib.getInstance();
        if (myProp.isTV) return hasAllGPSPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasBackgroundLocation = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return hasAllGPSPermissions && hasBackgroundLocation;
        }
        return hasAllGPSPermissions;
    }

    /**
     * Both INTERNET and ACCESS_NETWORK_STATE must be granted.
     */
    public static boolean CheckNetworkPermissions(Context context) {
        boolean hasInternetPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        boolean hasNetworkStatePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        return hasInternetPermission && hasNetworkStatePermission;
    }

    /**
     * POST_NOTIFICATIONS only exists as a runtime permission from Android 13 (TIRAMISU), so older
     * devices and TVs count as granted.
     */
    public static boolean CheckNotificationsPermissions(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MyPropertiesLib myProp = MyPropertiesLib.getInstance();
            if (myProp.isTV) return true;
            boolean hasNotificationPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;


            return hasNotificationPerm;
        } else {
            return true;
        }
    }

    /**
     * Route recording needs location, storage and notifications but, unlike the beacon check, no
     * network permissions.
     */
    public static boolean CheckPermissionsRoutRecord(Context context) {
        return CheckGPSPermissions(context) && CheckStoragePermissions(context) && CheckNotificationsPermissions(context);
    }

    // Returns true when the boot permission is NOT granted
    public static boolean CheckReceiveBootPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts from the read check, which is true from Android 13 on. Below 13 write access is also
     * required. When AppState asks for storage and the device is on R or later, all-files access
     * via isExternalStorageManager must hold too. Example: on Android 13 with the flag off, this
     * returns true without querying anything.
     */
    public static boolean CheckStoragePermissions(Context context) {
        boolean hasPerm = CheckStoragePermissionsRead(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean hasWritePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            hasPerm = hasPerm && hasWritePerm;

        }
        AppState myAppState = AppState.getInstance();
        if (myAppState.requestPermissionStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            hasPerm = hasPerm && Environment.isExternalStorageManager();
        return hasPerm;

    }

    /**
     * From Android 13 on READ_EXTERNAL_STORAGE is not checked and the method reports true.
     */
    public static boolean CheckStoragePermissionsRead(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Concatenates storage, location, network, boot and notification groups in that order; groups
     * that are empty on the running SDK add nothing. Example on Android 13: fine, coarse,
     * INTERNET, ACCESS_NETWORK_STATE, RECEIVE_BOOT_COMPLETED, POST_NOTIFICATIONS, six entries.
     */
    public static String[] GetAllPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        Collections.addAll(permissionsArray, GetStoragePermissionsStringArray());
        Collections.addAll(permissionsArray, GetGPSPermissionsStringArray());
        Collections.addAll(permissionsArray, GetNetworkPermissionsStringArray());
        Collections.addAll(permissionsArray, GetBootPermissionsStringArray());
        Collections.addAll(permissionsArray, GetNotificationPermissionsStringArray());

        return permissionsArray.toArray(new String[0]);
    }

    /**
     * Mirrors CheckBeaconPermissions, except that background location appears only on exactly
     * Android 10, through the location group.
     */
    public static String[] GetBeaconPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        Collections.addAll(permissionsArray, GetGPSPermissionsStringArray());
        Collections.addAll(permissionsArray, GetNetworkPermissionsStringArray());
        Collections.addAll(permissionsArray, GetNotificationPermissionsStringArray());

        return permissionsArray.toArray(new String[0]);
    }

    public static String[] GetBootPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        permissionsArray.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        return permissionsArray.toArray(new String[0]);
    }

    /**
     * Fine and coarse location are always listed.
     */
    public static String[] GetGPSPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        permissionsArray.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsArray.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only on exactly Android 10 is background location added here; from R on it is requested
        // on its own through RequestGPSInBackgroundPermission.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionsArray.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return permissionsArray.toArray(new String[0]);
    }

    public static String[] GetNetworkPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        permissionsArray.add(Manifest.permission.INTERNET);
        permissionsArray.add(Manifest.permission.ACCESS_NETWORK_STATE);
        return permissionsArray.toArray(new String[0]);
    }

    /**
     * Empty below Android 13, so callers that concatenate it add nothing there.
     */
    private static String[] GetNotificationPermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsArray.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissionsArray.toArray(new String[0]);
    }

    /**
     * Mirrors CheckPermissionsRoutRecord: storage, location, notifications, with no network or
     * boot entries.
     */
    public static String[] GetPermissionsRouteReccordArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        Collections.addAll(permissionsArray, GetStoragePermissionsStringArray());
        Collections.addAll(permissionsArray, GetGPSPermissionsStringArray());
        Collections.addAll(permissionsArray, GetNotificationPermissionsStringArray());


        return permissionsArray.toArray(new String[0]);
    }

    /**
     * Empty from Android 13 on; the all-files access checked in CheckStoragePermissions is not
     * part of this list.
     */
    public static String[] GetStoragePermissionsStringArray() {
        ArrayList<String> permissionsArray = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionsArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
        return permissionsArray.toArray(new String[0]);
    }

    public static void RequestBootPermissions(Context context, int INITIAL_REQUEST_RECEIVE_BOOT) {

        boolean bootPermMissing = CheckReceiveBootPermissions(context);
        if (!bootPermMissing) {
            String[] bootPermissisons = new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED};

            ActivityCompat.requestPermissions(
                    (Activity) context,
                    bootPermissisons,
                    INITIAL_REQUEST_RECEIVE_BOOT);
        }
    }

    /**
     * Skipped on a TV. Shows a non-cancelable dialog explaining background location; the Context
     * is cast to Activity here and to MapsActivity in the cancel handler, so it must be a
     * MapsActivity.
     */
    public static void RequestGPSInBackgroundPermission(Context context, int INITIAL_REQUEST_BACKGROUND) {
        MyPropertiesLib myProp = MyPropertiesLib.getInstance();
        if (myProp.isTV) return;
        Activity myAct = (Activity) context;

        AlertDialog.Builder aldg = new AlertDialog.Builder(context);
        aldg.setMessage(context.getString(R.string.accessLocation))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    // Setting the flag first means CheckBackgroundLocation and
                    // WantAskBackgroundLocation will not offer the dialog again, whatever the user
                    // answers in the system prompt.
                    MyPropertiesLib.getInstance().doNotAskBackgroundLocation = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(
                                myAct,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                INITIAL_REQUEST_BACKGROUND);
                    }

                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    // Cancel also sets the flag, then on Q and later calls the activity's
                    // onRequestPermissionsResult directly with an empty grant array, so it runs
                    // its usual result handling without a system prompt.
                    MyPropertiesLib.getInstance().doNotAskBackgroundLocation = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ((MapsActivity) context).onRequestPermissionsResult(
                                INITIAL_REQUEST_BACKGROUND
                                , new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                                , new int[]{});
                    }

                });
        aldg.create().show();


    }

    /**
     * Same conditions as CheckBackgroundLocation plus the TV test: true only on R or later, off
     * TV, before the dialog was answered, and while background location is still not granted.
     */
    public static boolean WantAskBackgroundLocation(Context context) {
        MyPropertiesLib myProp = MyPropertiesLib.getInstance();
        if (myProp.isTV) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        if (myProp.doNotAskBackgroundLocation) return false;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determine if the device is a TV.
     *
     * @param context the current Context
     * @return boolean. True if device is TV
     */

    public static boolean isDirectToTV(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }




}
