/*
 * Holds app-wide mutable state as public fields of one lazily created shared instance reached
 * through getInstance. The fields cover map and GPX track layers, group database references, the
 * user's own speed, heading and position, and display preferences. Callers read and write the
 * fields directly without locking, so any coordination between threads is left to them. The
 * default_* strings start with the same values as the int fields mapBase, mapType,
 * markersTextColorInd and markerType.
 */
package com.jalravia.enduro.lib;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPropertiesLib {

    public Map<String, Integer> colorsMap = new HashMap<>();
    public Map<String, Polyline> pathes =  new HashMap<>();
    public Polyline GPXpath = null;
    public boolean FirstInitialization = true;
    public boolean FirstCreation = true;
    public String CurrentGroupID = "";
    public String recordingStr;
    public Map<String, DatabaseReference> groupsRefs = new HashMap<>();
    public String gpxFilePath = null;
    public Map<String, List<Location>> GPXtracksList = new HashMap<>();
    public List<Polyline> GPXtracks = new ArrayList<>();
    public List<Marker> GPXtracksStartPoints = new ArrayList<>();
    public List<Marker> GPXtracksEndPoints = new ArrayList<>();
    public boolean isPathOn;
    public boolean isBeaconOn;
    public FirebaseUser currentUser = null;
    public int units = 0;
    public boolean canShowEmoji = false;
    public boolean isScreenOn = false;
    public boolean readingAllPositions = false;
    public Map<String, String> GPXtracksfromGroup = new HashMap<>();
    public List<String> GPXtracksfromGroupToLoad = new ArrayList<>();
    public List<String> GpxTracksOnTheMap = new ArrayList<>();
    public boolean clearingMap = false;
    public Map<String, DatabaseReference> groupsRefsViewers = new HashMap<>();
    public float selfSpeed  = 0;
    public int selfRotation  = 0;
    public int selfGPSRotation  = 0;
    public float selfAccuracy  = 0;
    public int selfAltitude  = 0;
    public LatLng lastLatLng = null;
    public int batteryLevel = -1;
    public boolean firstSend = true;
    public double timeOffset = 0;
    public boolean isCreation = false;
    public boolean isTV = false;
    public short[] zeroSpeedSoundSamples = null;

    public final int maxGroupNameLenth = 18;

    public String default_map_base = "2";
    public String default_map_type = "1";
    public String default_markers_text_color = "1";
    public String default_marker_type = "0";
    public String default_meas_units = "0";
    public boolean default_autozoom = true;

    public int mapBase = 2;
    public int mapType = 1;
    public int markersTextColorInd = 1;
    public int markerType = 0;

    public boolean isServiceRunning = false;
    public Intent gpsLocationServiceIntent = null;

    public boolean IsKeepScreenOn = false;

    /**
     * Only a mapBase of 1 counts as Google Maps and only 2 as OSM, so any other value makes both
     * checks false.
     */
    public boolean IsGoogleMaps() {
        return mapBase == 1;
    }
    public boolean IsOSM(){
        return mapBase == 2;
    }

    public boolean ShowZoomCtrl = true;

    public boolean isSomeoneWatching = true;
    public int nobodyWatchingLocReqDelaySec = 20;
    public boolean doNotAskBackgroundLocation = false;
    public boolean wantUpdateLocListener = false;


    /**
     * Volatile, so a thread reading it sees the instance published by getInstance.
     */
    private static volatile MyPropertiesLib mInstance;


    /**
     * Protected rather than private, so subclasses and classes in this package can still create
     * separate instances that getInstance never returns.
     */
    protected MyPropertiesLib(){
    }

    /**
     * Synchronized, so concurrent first calls create one instance; every later call returns that
     * same object.
     */
    public static synchronized MyPropertiesLib getInstance(){
        if(null == mInstance){
            mInstance = new MyPropertiesLib();
        }
        return mInstance;
    }
}
