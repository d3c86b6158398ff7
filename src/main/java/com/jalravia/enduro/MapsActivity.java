package com.jalravia.enduro;

import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import c0.k_2;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.wearable.DataClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.b_2;
import com.jjoe64.graphview.GraphView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.TappxBanner;
import com.jalravia.enduro.lib.AzimuthSensor;
import com.jalravia.enduro.lib.GPXWriter;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.OutOfScreenMarkersView;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

import m2.h_2;

import org.osmdroid.views.MapView;

import x5.i_2;

/**
 * The activity keeps a Google map and an osmdroid MapView side by side. Most map objects exist in
 * pairs, the OSM one in a map or field ending in OSM.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener{

    public static int NOTIFICATION_RECORD_ID = 741023;
    private static final String TAG = "ev_tag";
    private static final String VIEWERS_GROUP_POSTFIX = "---viewers";
    private static final String TAPPX_KEY = "TAPPX_KEY_PLACEHOLDER";

    private static final String ANNUAL_ADFREE_ID = "enduro.tracker.annual.adfree";

    private static final String GOOGLEMAP_ZOOMIN_BUTTON = "GoogleMapZoomInButton";
    private static final String GOOGLEMAP_ZOOMOUT_BUTTON = "GoogleMapZoomOutButton";


    private static final String GROUPS = "Groups";
    private static final String GROUPS_LIST = "GItem";
    private static final String PUBLIC_GROUPS_LIST = "PGItem";

    private static final String EVENT_PREFIX = "eva_";
    private static final String TV_FIRST_LAUNCH = "ev_tv_first_launch";
    private static final String USERMANUAL_OPEN = "ev_usermanual_open";
    private static final String KMZ_LOADED = "ev_kmz_loaded";
    private static final String INV = "ev_invitation";
    private static final String WIDGET = "ev_widget";
    private static final String REWARDED_AD = "ev_rewarded_ad";
    private static final String TRACK = "ev_track";

    private static final int MY_ACCESS_STORAGE_WRITE = 101;
    private static final int MY_ACCESS_STORAGE_LOAD = 102;

    private static final int MY_ACCESS_BG_LOCATION = 106;
    private static final int MY_ACCESS_ALL = 107;
    private static final int MY_ACCESS_BOOT_COMPLETED = 108;
    private static final int MY_ACCESS_BEACON = 109;
    private static final int MY_ACCESS_LOCATION = 110;
    private static final int MY_ACCESS_STORAGE_MANAGE = 111;

    private final int trackWidth = 8;
    private final int trackWidthDH = 3;
    private final int maxItemsToShow = 200;
    /**
     * 12 * 60 = 720. Tags use this value as their z-index, and a tag being placed uses 721.
     */
    private long minutesToShow = 12 * 60;
    private long reliableAccuracy = 35;
    private final long hoursToDelete = 12;

    private float displayDensity = 2.65F;
    private int iconSize = 128;
    private final String PUBLIC_GROUP = "Public Group";
    private String defaultGroup = PUBLIC_GROUP;
    private int requestLocationDelaySec = 0;
    private Preference namePreference = null;
    private ListPreference mapTypePreference = null;
    private GnssStatus.Callback mGnssStatusCallback = null;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private boolean animateIcon = true;
    private boolean makeBeep = true;
    private boolean isFollowSelectedOn;
    private boolean isAutoRotateOn;
    private boolean isAutomaticZoomOn;
    private Activity activity;
    private Context appContext;
    private String gpxFolder = "";
    private int textColorInd = 0;
    private int iconColorInd = 0;

    private boolean isAutoStart = false;
    private final boolean isAutoRecord = false;

    private String CurrentDeviceName = "John Smith";
    private String CurrentDeviceID;
    private boolean permissionsOK = true;
    private int satellites = 0;
    private int satellitesInFix = 0;
    private boolean isServicesAvailable = false;
    private boolean ignoreSettingUpdate = false;
    private boolean wantReadAllPositions = true;
    private boolean isGPSConnected;
    private boolean isNetConnected;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private Marker selectedMarker = null;
    private TrackMarker selectedMarkerOSM = null;

    private final Map<String, Marker> markersMap = new HashMap<>();
    private final Map<String, TrackMarker> markersMapOSM = new HashMap<>();
    private final Map<String, Integer> markersColorsMap = new HashMap<>();
    private final Map<String, Circle> accuracyCircles = new HashMap<>();
    private final Map<String, TrackPolyline> accuracyCirclesOSM = new HashMap<>();

    private final Map<String, Circle> animationCircles = new HashMap<>();
    private final Map<String, TrackPolyline> animationCirclesOSM = new HashMap<>();
    private final Map<String, String> animationCirclesRes = new HashMap<>();

    private Marker selfMarker = null;
    private TrackMarker selfMarkerOSM;
    private final Random random = new Random();
    private long lastInteractTime = 0;

    private SlidingUpPanelLayout sliding_layout;
    private DataClient dataClient;
    private TrackListAdapter tracksAdapter = null;
    private PointListAdapter pointsAdapter = null;
    private SeekBar seekBarTrack;
    private LinearLayout seekBarTrackLL;
    private RelativeLayout graphContent;
    private GraphView graph;
    private Button applyTagBtn;

    private FirebaseAuth mAuth;
    private b_2 groupMessageFirebaseRef;
    private x5.a_2 onlychildEventListener;
    private i_2 valueEventListener;
    private i_2 valueEventListenerViewers;

    private Timer isAliveTimer;
    private Timer updateFriendSnippetsTimer;
    private Marker marker1;
    private Marker marker2;
    private Polyline distanceLine;
    private Marker distanceMarker;
    private TrackMarker marker1OSM;
    private TrackMarker marker2OSM;
    private TrackPolyline distanceLineOSM;
    private TrackMarker distanceMarkerOSM;

    private TextView statusTextView;
    private TextView statusTextViewCap;
    private TextView satellitesTextView;
    private TextView speedTextView;
    private TextView speedTextViewUnits;
    private LinearLayout speedDisplayLayout;

    private AppCompatImageView recordImageView;
    private AppCompatImageView beaconImageView;
    private TextView groupTextView;
    private TextView groupTextViewTitle;
    private MenuItem removeAds;
    private MenuItem clearKMZ;
    private MenuItem kmzGroup;
    private MenuItem inviteItem;
    private MenuItem inviteItem2;

    private FirebaseAnalytics mFirebaseAnalytics;

    private Button newTagBtn;
    private Button editTagBtn;
    private Button removeTagBtn;
    private Button startStopRec;

    private ImageButton myLocationButton;
    private ImageButton autozoomButton;
    private ImageButton mapTypeButton;
    private Button clearGPX;

    private SwitchCompat itemAutoZoomSwitch;
    private SwitchCompat itemPathSwitch;
    private SwitchCompat itemAnimationSwitch;
    private SwitchCompat itemAutoRotateSwitch;
    private SwitchCompat itemBeepSwitch;
    private SwitchCompat itemBeaconSwitch;
    private SwitchCompat itemKmzVisSwitch;
    private AzimuthSensor azimuthSensor;
    private SwitchCompat itemFollowSelectedSwitch;
    private SwitchCompat shareTrackSwitch;
    private SwitchCompat shareTagSwitch;
    private ImageView publicGroupIcon;

    private ToneGenerator toneGen;
    private boolean inBackground = false;
    private String groupNameToStart = "";
    private FrameLayout mmv;
    private String storagePath = "";
    private boolean settingsWasOpen = false;
    private byte[] sessionBytes = null;
    private int lastLenght = 0;

    private Uri uriToLoad = null;
    private File loadGPXFile = null;

    private boolean startStopRecordOnStart = false;
    private boolean beaconSwitchOnStart = false;

    private ConsentForm consentForm = null;
    private ConsentStatus _consentStatus = ConsentStatus.UNKNOWN;

    private com.android.billingclient.api.a_2 billingClient;

    private TabHost tabHost;
    private int showIntAddIn = 100;
    private boolean updatingGPXFilesList = false;
    private boolean wantUpdateGPXFilesListOnesMore = false;

    private LocationDBValue lastLocationValue;
    private GPXWriter gpxWriter;
    private int loadingGPXIndex = -1;

    //osm
    private MapView osmMap;
    private ScaleBarOverlay mScaleBar;
    private NorthCompassOverlay mCompassOverlay = null;
    private wb.b_2 rotationGestureOverlay = null;

    private LinearLayout dragView;

    private int realInd;
    private int markerInd;
    private int selectedMarkerInd;

    private boolean osmZooming = false;
    private boolean initialization = false;
    private boolean noIntentExtras = true;

    /**
     * Purchase updates are passed on to UpdatePurchases of this activity.
     */
    private final h_2 purchasesUpdatedListener = this::UpdatePurchases;

    private boolean adViewWasRemoved = false;
    private boolean exitWithBtn = false;

    private OutOfScreenMarkersView acv;
    private boolean drawingOutOfScreenMarkers = false;

    private TappxBanner tappxBanner;
    private AdView adView;
    private boolean ignoreDrawerCheck = false;
    private boolean MY_ACCESS_BG_LOCATIONShown = false;

    private long readAllStartTime = 0;

    private long lastSelfTimeUpd = 0;
    private boolean wantUpdateSelfMarker = false;

    private BatteryManager bm = null;
    private boolean forceMapTypeUpdate = false;
    private float cameraBearing = 0.0f;
    private float prevZoom = -1.0f;

    private boolean wantUpdateLineBetweenMarkers = false;

    private boolean ignoreBeaconSwitch = false;

    private float azimuthAngle = 0.0f;
    boolean isRotating = false;
    boolean isMoving = false;
    private double minOSMZoomLevel = 4;

    public Location lastGpxTrackPoint = null;

    private Marker seekBarMarker = null;
    private TrackMarker seekBarMarkerOSM = null;
    private List<Location> gpxListCur = null;
    /**
     * Z writes the zone as an offset such as +0200. Both formatters use the device's default
     * locale.
     */
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private final DateFormat displdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private String currentTrackPath = "";
    private StatsValue trackDescrSV = null;
    /**
     * Spread over animationStepsCount, that is 500 / 14, about 35.7 per step.
     */
    private final int animationDuration = 500;
    private final int animationStepsCount = 14;
    private final Map<String, Marker> speedVectorsText = new HashMap<>();
    private final Map<String, TrackMarker> speedVectorsTextOSM = new HashMap<>();
    private boolean aero = false;

    private boolean isGPXFromGroup = false;

    private final int NOTIFICATION_BEACON_ID = 741022;

    public Map<String, Marker> otherTagsMap = new HashMap<>();
    public Map<String, TrackMarker> otherTagsMapOSM = new HashMap<>();
    public Map<String, Marker> selfTagsMap = new HashMap<>();
    public Map<String, TrackMarker> selfTagsMapOSM = new HashMap<>();
    public Map<String, Integer> selfTagsMapCol = new HashMap<>();

    private Marker selectedTag = null;
    private Marker tagToMove = null;
    private TrackMarker selectedTagOSM = null;
    private TrackMarker tagToMoveOSM = null;

    private s8.f_2 psa = null;
    private s8.f_2 psa1 = null;
    private s8.f_2 pss = null;
    private s8.f_2 pss1 = null;

    private boolean newTag = false;
    private boolean shareBtnSelection = false;

    private final float DISABLEDOPACITY = 0.7f;

    private androidx.appcompat.app.c_2 newGrDialog;
    private final List<String> sheredTagIds = new ArrayList<>();
    private boolean ignoreOnInfoWindowClosed = false;
    private boolean shareTagSet = false;
    private boolean wantLoadSharedGPXTracks = false;
    private ActivityResultLauncher settingsActivityResultLauncher;
    private ActivityResultLauncher removeAddActivityResultLauncher;

    // add tag in the map
    private void AddNewTag(LatLng location, boolean calledFromTagsTab) {
        // A call from the tags tab does nothing unless tab index 1 is the current tab.
        if (calledFromTagsTab && (tabHost.getCurrentTab() != 1)) return;

        newTag = true;
        // shareTagSet is true only while setChecked(false) runs, so that change is marked as
        // coming from this code and not from the user.
        shareTagSet = true;
        shareTagSwitch.setChecked(false);
        shareTagSet = false;

        // The suffix is the number of own tags before this one is added, so with three tags the
        // new title ends in 3.
        String sz = getString(R.string.point) + selfTagsMap.size();
        MarkerOptions mo = new MarkerOptions()
                .position(location)
                .title(sz)
                .snippet("")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_tags))
                .alpha(1.f)
                .anchor(0.5f, 0.5f)
                .rotation(0.0f)
                .flat(true)
                .zIndex(minutesToShow + 1)
                ;
        // The Google marker is always created, which needs mMap to be set even when OSM is shown.
        // The OSM marker below is added only when osmMap exists.
        tagToMove = mMap.addMarker(mo);
        Utils.UpdateMarkerInfoWindowAnchor(tagToMove, cameraBearing);
        // The UUID string has 36 characters, and the first CurrentDeviceID.length() of them are
        // dropped, so the id is always 37 characters long. For a 16-character device ID that is 16
        // + "-" + 20. This requires CurrentDeviceID to be at most 36 characters, otherwise
        // substring throws.
        String id = CurrentDeviceID + "-" + UUID.randomUUID().toString().substring(CurrentDeviceID.length());
        tagToMove.setTag(id);
        tagToMove.showInfoWindow();

        selfTagsMap.put(id, tagToMove);
        // Every own tag id also gets an entry here, so the colour map has the same keys as
        // selfTagsMap.
        selfTagsMapCol.put(id, Utils.combineDozens(0, 3, 0));

        if (osmMap != null) {
            tagToMoveOSM = new TrackMarker(osmMap, mo, k_2.e(this.getResources(), R.mipmap.ic_tags, null), this);
            // Both markers carry the same id, so selfTagsMap and selfTagsMapOSM stay keyed alike.
            tagToMoveOSM.setTag(id);
            osmMap.getOverlays().add(tagToMoveOSM);
            UpdateMarkerInfoWindowAnchorOSM(tagToMoveOSM);
            tagToMoveOSM.showInfoWindow();
            selfTagsMapOSM.put(id, tagToMoveOSM);
        }
        // The list adapter holds only the Google marker, also when OSM is shown.
        pointsAdapter.addPoint(tagToMove, true);
        UpdateTagButtonsState();
        // Text editing starts while the new tag is still tagToMove. ApplyTag then turns it into
        // the selected tag.
        EditTagText(tagToMove, tagToMoveOSM, calledFromTagsTab);
    }

    /**
     * Builds a Location from raw values, writes it to the GPX segment, extends the drawn path and
     * remembers it as the last track point.
     */
    private void AddPointToGPXTrack(
            double latitude,
            double longitude,
            float accuracy,
            float speed,
            long time,
            int altitude
    ) {
        final Location curLoc = new Location("");
        curLoc.setLatitude(latitude);
        curLoc.setLongitude(longitude);
        curLoc.setAccuracy(accuracy);
        curLoc.setSpeed(speed);
        curLoc.setTime(time);
        // The altitude arrives as whole units and is stored as a double without a fractional part.
        curLoc.setAltitude(altitude);
        AppendGPXSegment(curLoc);

        final LatLng location = new LatLng(latitude, longitude);
        // lastGpxTrackPoint changes only after the point is appended and drawn, so while those two
        // calls run it still holds the previous point.
        DrawGPXPath(location);
        lastGpxTrackPoint = curLoc;
    }

    // animate camera for OSM
    private void AnimateCameraOSM(LatLng newLocation, double newZoom) {
        // Does nothing in Google map mode or before the OSM view exists.
        if (!MyPropertiesLib.getInstance().IsOSM() || osmMap == null)
            return;
        // The literal 500 matches animationDuration but is not taken from it, so changing one does
        // not change the other.
        osmMap.getController().b(new tb.e_2(newLocation.latitude, newLocation.longitude), newZoom, 500L);
    }

    private void AppendGPXSegment(Location newLocation) {

        // The writer is created on the first appended point. Statistics are updated after every
        // point.
        if (gpxWriter == null)
            gpxWriter = new GPXWriter();

        gpxWriter.AppendGPXSegment(newLocation);
        UpdateTrackStatistics(newLocation);
    }

    /**
     * Finishes placing the tag being moved: lowers it to the normal tag level, selects it,
     * refreshes the distance lines and saves it.
     */
    private void ApplyTag() {
        try {
            if (tagToMove != null) {
                // Calling showInfoWindow on a window that is already shown redraws it, so an
                // edited title or snippet appears. A hidden window stays hidden.
                if (tagToMove.isInfoWindowShown())
                    tagToMove.showInfoWindow();
                tagToMove.setZIndex(minutesToShow);
            }
            // selectedTag takes the value of tagToMove even when that is null, and placement mode
            // always ends here.
            selectedTag = tagToMove;
            tagToMove = null;

            if (tagToMoveOSM != null)
                if (tagToMoveOSM.isInfoWindowShown())
                    tagToMoveOSM.showInfoWindow();
            selectedTagOSM = tagToMoveOSM;
            tagToMoveOSM = null;

            UpdateTagButtonsState();

            UpdateLineBetweenMarkers();
            UpdateLineBetweenMarkersOSM();

            // The tag is sent to the shared database only when the share switch is on. It is saved
            // locally in every case.
            if (shareTagSwitch.isChecked()) {
                SaveTagToDB(selectedTag);
            }
            LogEvent(TAG, "apply");

            SaveTagsToPreferences();
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

}
