/*
 * Keeps one process-wide set of public mutable fields that screens and background tasks read and
 * write directly, created lazily through getInstance. The track loaders use it as shared state:
 * TrackDescriptionLoader reads gpxFilesDescrMap as a per-path description cache, TrackFileScanner
 * reads requestPermissionStorage and gpxFileToAddToList, and TrackInfoWindow clears
 * isTrackMarkerSelectedOSM. Only instance creation is synchronized; field reads and writes carry
 * no locking.
 */
package com.jalravia.enduro;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.maps.model.GroundOverlay;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxRewardedVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class AppState {

    protected AppState() {
    }

    private static volatile AppState mInstance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build separate
     * instances; the volatile field makes the published reference visible to other threads.
     */
    public static synchronized AppState getInstance() {

        if (mInstance == null) {
            mInstance = new AppState();
        }

        return mInstance;
    }

    public NotificationCompat.Builder mBuilder;

    public boolean showInvitationItem = true;

    /**
     * When true, TrackFileScanner on Android R or later also scans the whole external storage
     * root, provided all-files access is granted.
     */
    public boolean requestPermissionStorage=true;

    /**
     * Keyed by track file path; when TrackDescriptionLoader finds a path here it shows the stored
     * text as is, without reading the file or adding a size prefix.
     */
    public Map<String, String> gpxFilesDescrMap = new HashMap<>();

    public Map<String, TrackPolyline> pathesOSM = new HashMap<>();
    public TrackPolyline GPXpathOSM = null;

    public boolean msm=true;

    public boolean rewardedPremium=false;
    public long reawardedPremiumTime=0;
    public long reawardedPremiumTimeStart=0;
    public boolean showRewardedAd=true;
    public boolean showTappx=true;

    public boolean readPublicGroups=false;
    public boolean readPublicGroupsRequest=false;
    public List<PublicGroupItem> publicGroupsFromRemoteConfig=new ArrayList<>();
    public RewardedAd mRewardedAd=null;
    public TappxRewardedVideo mRewardedTappx=null;

    public List<TrackPolyline> GPXtracksOSM=new ArrayList<>();
    public List<TrackMarker> GPXtracksStartPointsOSM=new ArrayList<>();
    public List<TrackMarker> GPXtracksEndPointsOSM=new ArrayList<>();
    public List<GroundOverlay> KMZOverlays = new ArrayList<GroundOverlay>();
    public List<org.osmdroid.views.overlay.GroundOverlay> KMZOverlaysOSM = new ArrayList<>();

    public ArrayList<OverlayData> KMZOverlaysDatas = new ArrayList<>();
    public boolean isKmzVisible=true;

    public int settingsLaunchCount=0;

    public InterstitialAd mInterstitialAd=null;
    public LocationManager locationManager;
    public LocationListener locationListener;
    public GpsStatus.Listener gpsListener;

    public TappxInterstitial tappxInterstitial = null;
    boolean propInitialization = false;

    public boolean IsAlive = true;

    public ArrayList<Pair<String, String>> tracksList = null;
    public ArrayList<String> sharedTracks = new ArrayList<>();

    public long maxTracksToUpload=3;
    /**
     * Value is 30*24 = 720 hours, kept as a long.
     */
    public long tracksHoursTodelete=30*24;
    public boolean gpsDataWarningShown=false;

    public SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    public int slidingPanelCurrentTab=0;

    public boolean ignoreStartRecordGPXCommand=false;
    public  boolean ignoreSwitchBeaconCommand=false;

    public boolean isTrackMarkerSelectedOSM=false;
    public boolean isTrackMarkerSelected=false;

    public long daysUntillPromptRate=3;
    public long lunchUntillPromptRate=7;

    public boolean configParametersReadComplete=false;
    public String subscriptionPrice="";
    public String defaultSubscriptionPrice="5.0$";

    public boolean showSpeedVector=false;
    public boolean showAlitude=true;
    public boolean showSpeedVectorForAero=true;

    public boolean sharedTracksAvailable=false;

    /**
     * TrackFileScanner adds this file to its results unless an identical path was already found,
     * so it can be listed even outside the scanned folders.
     */
    public File gpxFileToAddToList=null;

}
