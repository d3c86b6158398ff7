package com.jalravia.enduro;

import android.Manifest.permission;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.data.kml.KmlLayer;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.Tappx;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;
import com.tappx.sdk.android.TappxRewardedVideo;
import com.tappx.sdk.android.TappxRewardedVideoListener;
import com.jalravia.enduro.lib.AsyncTaskExecutorService;
import com.jalravia.enduro.lib.AzimuthSensor;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.GroupActivatedMessage;
import com.jalravia.enduro.lib.GPX;
import com.jalravia.enduro.lib.GPXWriter;
import com.jalravia.enduro.lib.LocationDBValue;
import com.jalravia.enduro.lib.LocationDBValueNew;
import com.jalravia.enduro.lib.MarkerMover;
import com.jalravia.enduro.lib.MarkerRotator;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.OutOfScreenMarkersView;
import com.jalravia.enduro.lib.SendDataToMobileUtils;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Tag;
import com.jalravia.enduro.lib.Utils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.TileStates;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity keeps a Google map and an osmdroid MapView side by side. Most map objects exist in
 * pairs, the OSM one in a map or field ending in OSM.
 * <p>
 * Shows the tracked devices on either a Google map or an osmdroid map; each device ID keys its own
 * marker and accuracy circle.
 * <p>
 * Main map screen. It shows this device and other group members' positions from the Realtime
 * Database, tracks GNSS status and reacts to settings changes and data-layer changes.
 * <p>
 * Map screen that drives either Google Maps or osmdroid. Most marker state is kept twice, once per
 * map type, and each method picks the branch from MyPropertiesLib.
 * <p>
 * Map screen that can draw on either Google Maps (mMap) or osmdroid (osmMap), so each marker and
 * line exists in both forms. It also registers as a wearable DataClient listener.
 * <p>
 * Map activity.
 * <p>
 * Only one of the Google map and the OSM MapView is visible at a time, chosen by mapBase.
 * <p>
 * Map screen that runs on either Google Maps or osmdroid. Most selection state therefore comes in
 * pairs, such as selectedTag and selectedTagOSM, and both halves are cleared together.
 * <p>
 * Drives either a Google map or an OSM map, as chosen in MyPropertiesLib. Each engine has its own
 * markers and self marker, and both are updated in parallel.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback,
        DataClient.OnDataChangedListener{

    /**
     * Every record notification is posted under this one id, so each notify call replaces the
     * shown notification instead of adding a new one.
     */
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
     * <p>
     * minutesToShow holds minutes, converted from the hours preference.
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
    // menu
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

    /**
     * Markers keyed by a string id. SelectMarker walks the values in HashMap iteration order,
     * which is not insertion order.
     * <p>
     * Markers are keyed by string. Selection by index depends on this map's iteration order.
     */
    // Track Markers
    private final Map<String, Marker> markersMap = new HashMap<>();
    // Track Markers
    private final Map<String, TrackMarker> markersMapOSM = new HashMap<>();
    // Track Markers colors
    private final Map<String, Integer> markersColorsMap = new HashMap<>();
    private final Map<String, Circle> accuracyCircles = new HashMap<>();
    private final Map<String, TrackPolyline> accuracyCirclesOSM = new HashMap<>();

    private final Map<String, Circle> animationCircles = new HashMap<>();
    private final Map<String, TrackPolyline> animationCirclesOSM = new HashMap<>();
    /**
     * Used as a set of device IDs whose accuracy animation is running (key and value are the same
     * ID); while an ID is present, no new animation starts for it.
     */
    private final Map<String, String> animationCirclesRes = new HashMap<>();

    // Self position marker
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
    private DatabaseReference groupMessageFirebaseRef;
    private ChildEventListener onlychildEventListener;
    private ValueEventListener valueEventListener;
    private ValueEventListener valueEventListenerViewers;

    private Timer isAliveTimer;
    private Timer updateFriendSnippetsTimer;
    // Distance measure markers (1st)
    private Marker marker1;
    // Distance measure markers (2nd)
    private Marker marker2;
    // Line between markers
    private Polyline distanceLine;
    private Marker distanceMarker;
    /**
     * The last two clicked OSM markers. UpdateLineBetweenMarkersOSM draws between them.
     */
    // Distance measure markers (1st)
    private TrackMarker marker1OSM;
    // Distance measure markers (2nd)
    private TrackMarker marker2OSM;
    // Line between markers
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
    private MenuItem shareLinkItem;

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
    // File name of gpx file to load
    private File loadGPXFile = null;

    private boolean startStopRecordOnStart = false;
    private boolean beaconSwitchOnStart = false;

    private ConsentForm consentForm = null;
    private ConsentStatus _consentStatus = ConsentStatus.UNKNOWN;

    private BillingClient billingClient;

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
    private RotationGestureOverlay rotationGestureOverlay = null;

    private LinearLayout dragView;

    private int realInd;
    /**
     * Index of the next marker SelectMarker will show. It may step one past either end and is
     * wrapped on the following call.
     */
    private int markerInd;
    private int selectedMarkerInd;

    private boolean osmZooming = false;
    /**
     * While true, settings changes are stored without clearing or redrawing the map.
     */
    private boolean initialization = false;
    private boolean noIntentExtras = true;

    /**
     * Purchase updates are passed on to UpdatePurchases of this activity.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = this::UpdatePurchases;

    private boolean adViewWasRemoved = false;
    private boolean exitWithBtn = false;

    private OutOfScreenMarkersView acv;
    private boolean drawingOutOfScreenMarkers = false;

    private TappxBanner tappxBanner;
    private AdView adView;
    private boolean ignoreDrawerCheck = false;
    private boolean bgLocationRequestShown = false;

    private long readAllStartTime = 0;

    private long lastSelfTimeUpd = 0;
    /**
     * Deferred updates, checked in onResume once services and permissions are available.
     */
    private boolean wantUpdateSelfMarker = false;

    private BatteryManager batteryManager = null;
    private boolean forceMapTypeUpdate = false;
    private float cameraBearing = 0.0f;
    private float prevZoom = -1.0f;

    /**
     * Set when a distance-line update is skipped because the screen is off, and cleared whenever
     * an update runs. Both the Google and the OSM update paths share it.
     */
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
    private final DateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private String currentTrackPath = "";
    private StatsValue trackDescrSV = null;
    /**
     * Spread over animationStepsCount, that is 500 / 14, about 35.7 per step.
     */
    private final int animationDuration = 500;
    private final int animationStepsCount = 14;
    // Speed vectors values
    private final Map<String, Marker> speedVectorsText = new HashMap<>();
    // Speed vectors values
    private final Map<String, TrackMarker> speedVectorsTextOSM = new HashMap<>();
    // application working in aero mode
    private boolean aero = false;

    private boolean isGPXFromGroup = false;

    private final int NOTIFICATION_BEACON_ID = 741022;

    public Map<String, Marker> otherTagsMap = new HashMap<>();
    public Map<String, TrackMarker> otherTagsMapOSM = new HashMap<>();
    /**
     * Shares its keys with selfTagsMapCol. SaveTagsToPreferences looks up each marker's color by
     * the same id.
     * <p>
     * Keyed by tag id string; a key here means this device owns the tag.
     */
    public Map<String, Marker> selfTagsMap = new HashMap<>();
    public Map<String, TrackMarker> selfTagsMapOSM = new HashMap<>();
    // tagid,int color
    public Map<String, Integer> selfTagsMapCol = new HashMap<>();

    private Marker selectedTag = null;
    /**
     * tagToMove and tagToMoveOSM are non-null while a tag is being placed.
     */
    private Marker tagToMove = null;
    private TrackMarker selectedTagOSM = null;
    private TrackMarker tagToMoveOSM = null;

    private PointsGraphSeries psa = null;
    private PointsGraphSeries psa1 = null;
    private PointsGraphSeries pss = null;
    private PointsGraphSeries pss1 = null;

    private boolean newTag = false;
    private boolean shareBtnSelection = false;

    private final float DISABLEDOPACITY = 0.7f;

    private AlertDialog newGrDialog;
    private final List<String> sheredTagIds = new ArrayList<>();
    private boolean ignoreOnInfoWindowClosed = false;
    /**
     * True only while UpdateTagButtonsState sets the share switch from code.
     */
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
        String title = getString(R.string.point) + selfTagsMap.size();
        MarkerOptions mo = new MarkerOptions()
                .position(location)
                .title(title)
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
            tagToMoveOSM = new TrackMarker(osmMap, mo, ResourcesCompat.getDrawable(this.getResources(), R.mipmap.ic_tags, null), this);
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
        osmMap.getController().animateTo(new GeoPoint(newLocation.latitude, newLocation.longitude), newZoom, 500L);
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

    static void runInitMMV(MapsActivity mapsActivity) {
        mapsActivity.InitMMV();
    }

    static void retryInterstitialAd(MapsActivity mapsActivity) {
        mapsActivity.InitMMV_IS();
    }

    static LocationDBValue getLastLocationValue(MapsActivity mapsActivity) {
        return mapsActivity.lastLocationValue;
    }

    static long getLastSelfTimeUpd(MapsActivity mapsActivity) {
        return mapsActivity.lastSelfTimeUpd;
    }

    // Moves the camera to show the own, the selected and the other markers, depending on the
    // automatic zoom, auto rotate and follow selected modes.
    private void AutoZoom(boolean force) {
        // With Google Maps as the base the method does nothing until mMap exists. With OSM it goes
        // on even if osmMap is null, and each OSM step checks or uses it separately.
        if ((!MyPropertiesLib.getInstance().IsGoogleMaps() || mMap != null)) {
            if (MyPropertiesLib.getInstance().isScreenOn && tagToMove == null) {
                long timeToInteract = System.currentTimeMillis();
                // Unless forced, the camera moves only once at least 5000 ms have passed since
                // lastInteractTime. The screen must also be on and tagToMove null, even when
                // forced.
                if (force || timeToInteract - lastInteractTime >= 5000L) {
                    try {
                        // With automatic zoom off and no force, the current zoom is kept and only
                        // the centre or bearing changes. Following the selected marker takes
                        // precedence over auto rotate.
                        if (!isAutomaticZoomOn && !force) {
                            if (isFollowSelectedOn && selectedMarker != null
                                    && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM())) {
                                if (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), mMap.getCameraPosition().zoom));
                                }
                                if (selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                    if (osmMap != null) {
                                        AnimateCameraOSM(new LatLng(selectedMarkerOSM.getPosition().getLatitude(), selectedMarkerOSM.getPosition().getLongitude()), osmMap.getZoomLevelDouble());
                                    }
                                }
                            } else if (isAutoRotateOn && (selfMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (selfMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                if (selfMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                    updateCameraBearing(selfMarker.getPosition(), selfMarker.getRotation());
                                }
                                if (selfMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                    updateCameraBearing(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), selfMarkerOSM.getRotation());
                                }
                            }
                        } else {
                            // This runs when automatic zoom is on or the move is forced. It fits
                            // one bounds around the own marker, the followed marker and every
                            // other marker. nr counts the included points because build() throws
                            // on an empty builder.
                            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
                            int nr = 0;

                            float maxDistToSelfFoCenterToBound = 0f;

                            if (selfMarker != null || selfMarkerOSM != null) {
                                // The zero position is always overwritten here. If both own
                                // markers exist, the OSM position wins because it is assigned
                                // last.
                                LatLng ppp = new LatLng(0, 0);
                                if (selfMarker != null) {
                                    ppp = selfMarker.getPosition();
                                }
                                if (selfMarkerOSM != null) {
                                    ppp = new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude());
                                }

                                latLngBuilder.include(ppp);
                                nr++;

                                if (isFollowSelectedOn && selectedMarker != null
                                        && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM())) {
                                    LatLng selectedLatLng = new LatLng(0, 0);
                                    if (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        selectedLatLng = selectedMarker.getPosition();
                                    }
                                    if (selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()) {
                                        selectedLatLng = new LatLng(selectedMarkerOSM.getPosition().getLatitude(), selectedMarkerOSM.getPosition().getLongitude());
                                    }

                                    // maxDistToSelfFoCenterToBound is fed back into every
                                    // GetMaxDist call in this method. Only the last returned value
                                    // reaches the zoom calculation.
                                    maxDistToSelfFoCenterToBound = Utils.GetMaxDist(selectedLatLng, ppp, latLngBuilder, maxDistToSelfFoCenterToBound);
                                }
                            }

                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                for (int i = 0; i < markersMap.size(); i++) {
                                    Marker marker = (Marker) markersMap.values().toArray()[i];
                                    LatLng markerLatLng = marker.getPosition();
                                    latLngBuilder.include(markerLatLng);
                                    nr++;

                                    Marker selfMarker1 = null;
                                    if (isAutoRotateOn && selfMarker != null) {
                                        selfMarker1 = selfMarker;
                                    }

                                    Marker selectedMarker1 = null;
                                    if (isFollowSelectedOn && selectedMarker != null) {
                                        selectedMarker1 = selectedMarker;
                                    }

                                    // Distances are measured from the selected marker when
                                    // following. Otherwise they are measured from the own marker,
                                    // and only if auto rotate is on. The outer check guarantees
                                    // that one of them is non-null before getPosition is called.
                                    if ((isAutoRotateOn || isFollowSelectedOn) && (selectedMarker1 != null || selfMarker1 != null)) {
                                        // The selected marker is skipped because it was already
                                        // measured against the own marker above.
                                        if (isFollowSelectedOn && selectedMarker != null && marker == selectedMarker) {

                                        } else {
                                            if (selectedMarker1 == null) {
                                                selectedMarker1 = selfMarker1;
                                            }

                                            maxDistToSelfFoCenterToBound = Utils.GetMaxDist(selectedMarker1.getPosition(), markerLatLng, latLngBuilder, maxDistToSelfFoCenterToBound);
                                        }
                                    }
                                }
                            }
                            if (MyPropertiesLib.getInstance().IsOSM()) {
                                for (int i = 0; i < markersMapOSM.size(); i++) {
                                    TrackMarker marker = (TrackMarker) markersMapOSM.values().toArray()[i];
                                    LatLng markerLatLng = new LatLng(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                                    latLngBuilder.include(markerLatLng);
                                    nr++;

                                    TrackMarker selfMarker1 = null;
                                    if (isAutoRotateOn && selfMarkerOSM != null) {
                                        selfMarker1 = selfMarkerOSM;
                                    }

                                    TrackMarker selectedMarker1 = null;
                                    if (isFollowSelectedOn && selectedMarkerOSM != null) {
                                        selectedMarker1 = selectedMarkerOSM;
                                    }

                                    if ((isAutoRotateOn || isFollowSelectedOn) && (selectedMarker1 != null || selfMarker1 != null)) {
                                        // Same skip as in the Google Maps loop, applied to the OSM
                                        // selected marker.
                                        if (isFollowSelectedOn && selectedMarkerOSM != null && marker == selectedMarkerOSM) {

                                        } else {
                                            if (selectedMarker1 == null) {
                                                selectedMarker1 = selfMarker1;
                                            }

                                            LatLng markerLatLng2 = new LatLng(selectedMarker1.getPosition().getLatitude(), selectedMarker1.getPosition().getLongitude());

                                            maxDistToSelfFoCenterToBound = Utils.GetMaxDist(markerLatLng2, markerLatLng, latLngBuilder, maxDistToSelfFoCenterToBound);
                                        }
                                    }
                                }
                            }

                            if (nr != 0) {
                                LatLngBounds bounds = latLngBuilder.build();
                                // With auto rotate on, the camera centres on the own marker,
                                // turned to its rotation. The zoom comes from the measured
                                // distance rather than from the bounds.
                                if (isAutoRotateOn && (selfMarker != null || selfMarkerOSM != null)) {
                                    float nZoom;
                                    // A distance of 0 means nothing was measured, so a fixed
                                    // street-level zoom of 17 is used.
                                    if (maxDistToSelfFoCenterToBound > 0) {
                                        nZoom = Utils.getZoomLevel(this, maxDistToSelfFoCenterToBound, displayDensity);
                                    } else {
                                        nZoom = 17.0F;
                                    }

                                    // The zoom is capped at 17, so a very short distance never
                                    // zooms in closer than that.
                                    if (nZoom > 17.0F) {
                                        nZoom = 17.0F;
                                    }

                                    float bearing = 0f;
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        bearing = selfMarker.getRotation();
                                    }
                                    // If both own markers exist, the OSM rotation overrides the
                                    // Google Maps one.
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        bearing = selfMarkerOSM.getRotation();
                                    }

                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(
                                                new CameraPosition.Builder()
                                                        .bearing(bearing)
                                                        .target(selfMarker.getPosition())
                                                        .zoom(nZoom).build()
                                        );

                                        mMap.animateCamera(cameraPosition);
                                    }
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        AnimateCameraOSM(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), nZoom, bearing);
                                    }
                                } else {
                                    Marker selfMarker1 = null;
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                                        selfMarker1 = selfMarker;
                                    }

                                    TrackMarker selfMarkerOSM2 = null;
                                    if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                                        selfMarkerOSM2 = selfMarkerOSM;
                                    }

                                    // When following, the selected marker takes the place of the own marker
                                    if (isFollowSelectedOn && (selectedMarker != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (isFollowSelectedOn && selectedMarkerOSM != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                        if (MyPropertiesLib.getInstance().IsGoogleMaps() && selectedMarker != null) {
                                            selfMarker1 = selectedMarker;
                                        }
                                        if (MyPropertiesLib.getInstance().IsOSM() && selectedMarkerOSM != null) {
                                            selfMarkerOSM2 = selectedMarkerOSM;
                                        }
                                    }

                                    // Bounds that are too small, such as a single point, are shown
                                    // at zoom 17. The view centres on the followed or own marker
                                    // when following, otherwise on the centre of the bounds.
                                    if (Utils.areBoundsTooSmall(bounds)) {
                                        if (isFollowSelectedOn && (selfMarker1 != null && MyPropertiesLib.getInstance().IsGoogleMaps() || (selfMarkerOSM2 != null && MyPropertiesLib.getInstance().IsOSM()))) {
                                            if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker1 != null) {
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfMarker1.getPosition(), 17.0F));
                                            }
                                            if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM2 != null) {
                                                AnimateCameraOSM(new LatLng(selfMarkerOSM2.getPosition().getLatitude(), selfMarkerOSM2.getPosition().getLongitude()), 17.0);
                                            }
                                        } else {
                                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17.0F));
                                            }
                                            if (MyPropertiesLib.getInstance().IsOSM()) {
                                                AnimateCameraOSM(bounds.getCenter(), 17.0);
                                            }
                                        }
                                    } else if (!Utils.areBoundsTooLarge(bounds)) {
                                        MoveCamera(bounds);
                                    } else {
                                        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                            LatLng latLng = bounds.getCenter();
                                            if (selfMarker1 != null) {
                                                latLng = selfMarker1.getPosition();
                                            }
                                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 0.0F));
                                        }
                                        if (MyPropertiesLib.getInstance().IsOSM()) {
                                            LatLng latLng = bounds.getCenter();
                                            if (selfMarkerOSM2 != null) {
                                                latLng = new LatLng(selfMarkerOSM2.getPosition().getLatitude(), selfMarkerOSM2.getPosition().getLongitude());
                                            }
                                            AnimateCameraOSM(latLng, minOSMZoomLevel);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void CheckPublicGroupList(List<String> pablicGroups) {
        if (pablicGroups != null) {
            List<String> toDel = new ArrayList<>();
            // Groups for which isGroupPablic is true are never removed or added by this sync. Only
            // the others are matched to the given list. A null list leaves PUBLICGROUPS unchanged.
            for (String pablicGroup : AutoCompletePreference.PUBLICGROUPS) {
                if (!Utils.isGroupPablic(pablicGroup) && !pablicGroups.contains(pablicGroup)) {
                    toDel.add(pablicGroup);
                }
            }
            // Removal happens in a second loop, so PUBLICGROUPS is not modified while it is being
            // iterated.
            for (String pablicGroup : toDel) {
                AutoCompletePreference.PUBLICGROUPS.remove(pablicGroup);
            }
            for (String newGroup : pablicGroups) {
                // The contains check keeps a group listed twice in the input from being added
                // twice.
                if (!Utils.isGroupPablic(newGroup) && !AutoCompletePreference.PUBLICGROUPS.contains(newGroup)) {
                    AutoCompletePreference.PUBLICGROUPS.add(newGroup);
                }
            }
        }
    }

    private void ChangeGroupIDDialog(final String data) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.setMessage(getString(R.string.changeGroupInv, data)).setCancelable(true);
        // The confirm button passes data on to confirmChangeGroupId. The other button has an
        // empty handler.
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> confirmChangeGroupId(data, dialog, which));
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> {});
        alertDialog.create().show();
    }

    private void CheckIfBeaconOnWhileExit() {
        // While the beacon is on, the user chooses between exiting and hiding. Otherwise the app
        // exits without asking.
        if (MyPropertiesLib.getInstance().isBeaconOn) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.exit_text_question).setCancelable(true)
                    .setPositiveButton(R.string.exitBtn, this::exitConfirmed)
                    .setNegativeButton(R.string.hideBtn, this::exitToHome);
            alertDialog.create().show();
        } else {
            Exit();
        }
    }

    private void CheckAndWriteDefaultSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor settingsEditor = prefs.edit();
        // A missing key and a stored empty value both count as unset. Only those keys get
        // defaults, so values the user already has are kept.
        if (prefs.getString("map_base", "").isEmpty()) {
            settingsEditor.putString("map_base", MyPropertiesLib.getInstance().default_map_base);
        }
        if (prefs.getString("map_type", "").isEmpty()) {
            settingsEditor.putString("map_type", MyPropertiesLib.getInstance().default_map_type);
        }
        if (prefs.getString("meas_units", "").isEmpty()) {
            settingsEditor.putString("meas_units", MyPropertiesLib.getInstance().default_meas_units);
        }
        if (prefs.getString("markers_text_color", "").isEmpty()) {
            settingsEditor.putString("markers_text_color", MyPropertiesLib.getInstance().default_markers_text_color);
        }
        if (prefs.getString("marker_type", "").isEmpty()) {
            settingsEditor.putString("marker_type", MyPropertiesLib.getInstance().default_marker_type);
            // autoZoom_switch is written only together with marker_type. Once marker_type has a
            // value, an existing auto zoom setting is never overwritten.
            settingsEditor.putBoolean("autoZoom_switch", MyPropertiesLib.getInstance().default_autozoom);
        }

        // commit writes synchronously, so the defaults are stored before this method returns.
        settingsEditor.commit();
    }

    private void CheckAndResetRewardedPremium() {
        // The reward ends when its accumulated time exceeds 3600000 ms (one hour). It also ends
        // when more than an hour has passed since reawardedPremiumTimeStart. Both counters are
        // then reset so the check does not fire again.
        if (AppState.getInstance().rewardedPremium && (AppState.getInstance().reawardedPremiumTime > 3600000L || System.currentTimeMillis() - AppState.getInstance().reawardedPremiumTimeStart > 3600000L)) {
            AppState.getInstance().rewardedPremium = false;
            AppState.getInstance().reawardedPremiumTime = 0;
            AppState.getInstance().reawardedPremiumTimeStart = 0;
            AppState.getInstance().msm = true;
            SetMsmFr();
        }
    }

    private void ClearGPXTrackToWear() {
    }

    private void CleanLocationListenerIfRequested() {
        // The request flag is cleared even when the manager or listener is missing, so each
        // request is handled once.
        if (MyPropertiesLib.getInstance().wantUpdateLocListener) {
            if (AppState.getInstance().locationManager != null && AppState.getInstance().locationListener != null) {
                AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
            }
            MyPropertiesLib.getInstance().wantUpdateLocListener = false;
        }
    }

    private void ClearAutoComplMultGroups() {
        List<String> tmpGroups = new ArrayList<>();

        for (String aa : AutoCompletePreference.GROUPS) {
            // Entries containing a comma are dropped only while msm is true; otherwise the list is
            // rebuilt unchanged. The temporary list preserves the original order.
            if (!AppState.getInstance().msm || !aa.contains(",")) {
                tmpGroups.add(aa);
            }
        }

        AutoCompletePreference.GROUPS.clear();

        AutoCompletePreference.GROUPS.addAll(tmpGroups);
    }

    private void ClearGPXPath() {
        // Both references are set to null after removal, so a second call does nothing for that
        // path.
        if (MyPropertiesLib.getInstance().GPXpath != null) {
            MyPropertiesLib.getInstance().GPXpath.remove();
            MyPropertiesLib.getInstance().GPXpath = null;
        }
        if (osmMap != null && AppState.getInstance().GPXpathOSM != null) {
            osmMap.getOverlays().remove(AppState.getInstance().GPXpathOSM);
            AppState.getInstance().GPXpathOSM = null;
        }
        if (osmMap != null) {
            TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
        }
    }

    private void CheckLocationSettings() {
        final int version = Build.VERSION.SDK_INT;

        boolean locationTurnedOn = false;

        // From API 30 the result depends only on PermissionUtils.CheckGPSPermissions.
        if (version >= Build.VERSION_CODES.R) {
            if (PermissionUtils.CheckGPSPermissions(this)) {
                locationTurnedOn = true;
            }
        } else if (version >= Build.VERSION_CODES.P) {
            // On API 28 and 29 location must be enabled, and both the GPS and network providers
            // must be on. isLocationEnabled exists only from API 28.
            if (AppState.getInstance().locationManager.isLocationEnabled() && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationTurnedOn = true;
            }
        } else {
            // If the setting cannot be read, the mode stays 0, which is not high accuracy, so the
            // settings prompt is shown.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                locationTurnedOn = true;
            }
        }

        if (!locationTurnedOn) {
            ShowLocationSettings();
        }
    }

    private void LogTvFirstLaunch() {
        // The analytics event is logged only on the first start on a TV device, and only if
        // analytics was set up.
        if (IsFirstStart() && MyPropertiesLib.getInstance().isTV) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(TV_FIRST_LAUNCH, null);
            }
        }
    }

    private Uri BuildDeepLink() {
        String groupId = Utils.GetFirstGroup();

        // The group id goes into the inner link as is. appendQueryParameter percent-encodes the
        // whole inner link once, as the value of link.
        return new Uri.Builder()
                .scheme("https")
                .authority("links.example")
                .path("/")
                .appendQueryParameter("link", "https://webapp.example?groupid=" + groupId)
                .appendQueryParameter("apn", "com.jalravia.enduro")
                .build();
    }

    private String BuildLink() {
        String groupId = Utils.GetFirstGroup();

        String encoded = groupId;
        try {
            // Form encoding is used, so a space becomes '+'. The catch cannot fire, because UTF-8
            // is always supported, and the raw id would be used only as a fallback.
            encoded = URLEncoder.encode(groupId, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ignored) {
        }

        return "https://webapp.example?groupid=" + encoded;
    }

		private void ClearGraphs() {
			if (graph != null) {
				graph.removeAllSeries();
				graph.getSecondScale().removeAllSeries();
				
				graph.setTitle("");
				// The current track path is reset only when a graph exists.
				currentTrackPath = "";
			}
		}

		private void ClearKMZ() {

			int i;

			// osmMap is used without a null check here, so it must be set whenever KMZOverlaysOSM
			// holds entries. clearKMZ and itemKmzVisSwitch must also be set before this runs.
			for (i = 0; i < AppState.getInstance().KMZOverlays.size(); i++) {
				AppState.getInstance().KMZOverlays.get(i).remove();
			}

			for (i = 0; i < AppState.getInstance().KMZOverlaysOSM.size(); i++) {
				osmMap.getOverlayManager().remove(AppState.getInstance().KMZOverlaysOSM.get(i));
			}

			AppState.getInstance().KMZOverlays.clear();
			AppState.getInstance().KMZOverlaysOSM.clear();
			
			AppState.getInstance().KMZOverlaysDatas.clear();

			// Both lists were just cleared, so this always disables the menu item and the switch.
			clearKMZ.setEnabled(AppState.getInstance().KMZOverlays.size() > 0 || AppState.getInstance().KMZOverlaysOSM.size() > 0);
			itemKmzVisSwitch.setEnabled(AppState.getInstance().KMZOverlays.size() > 0 || AppState.getInstance().KMZOverlaysOSM.size() > 0);

		}

		// Clear line between markers
		private void ClearLineBetweenMarkers() {

			if (distanceLine != null) {				// Line for GMaps
				distanceLine.remove();
				distanceLine = null;
			}

			if (distanceMarker != null) {
				distanceMarker.remove();
				distanceMarker = null;
			}

			// Only references are dropped here; the measure markers themselves are not removed by
			// this method.
			marker1 = null;
			marker2 = null;

			if (osmMap != null && distanceLineOSM != null) {		// Line for OpenStreetMap
				osmMap.getOverlays().remove(distanceLineOSM);
				distanceLineOSM = null;
			}

			if (osmMap != null && distanceMarkerOSM != null) {
				osmMap.getOverlays().remove(distanceMarkerOSM);
				distanceMarkerOSM = null;
			}

			marker1OSM = null;
			marker2OSM = null;

		}

		// Clearing of map, remove all markers
		private void ClearMap() {

			// The flag stays true for the whole clear so other code can see a clear is under way.
			// Each step sits in its own try so a failure in one map does not stop the later steps
			// or the reset of the flag at the end.
			MyPropertiesLib.getInstance().clearingMap = true;

			try {
				if (selectedTag != null && selectedTag.isInfoWindowShown()) {
					selectedTag.hideInfoWindow();
				}

				if (osmMap != null) {
					if (selectedTagOSM != null && selectedTagOSM.isInfoWindowShown()) {
						selectedTagOSM.closeInfoWindow();
					}
				}

			} catch (Exception ignored) {

			}


			// GoogleMap objects in these maps are only forgotten, not removed one by one, because
			// mMap.clear() further down takes every marker, circle and polyline off the Google
			// map. OSM overlays have no such call and must be removed from osmMap individually.
			markersMap.clear();

			try {
				if (osmMap != null) {
					for (Map.Entry<String, TrackMarker> mapElement : markersMapOSM.entrySet()) {
						TrackMarker mr = mapElement.getValue();
						osmMap.getOverlays().remove(mr);
					}
				}

				markersMapOSM.clear();

			} catch (Exception ignored) {}

			try {
				markersColorsMap.clear();
				accuracyCircles.clear();

				if (osmMap != null) {
					for (Map.Entry<String, TrackPolyline> mapElement : accuracyCirclesOSM.entrySet()) {
						TrackPolyline mr = mapElement.getValue();
						osmMap.getOverlays().remove(mr);
					}
				}

				accuracyCirclesOSM.clear();

			} catch (Exception ignored) {}

			try {
				animationCircles.clear();
				if (osmMap != null) {
					for (Map.Entry<String, TrackPolyline> mapElement : animationCirclesOSM.entrySet()) {
						TrackPolyline mr = mapElement.getValue();
						osmMap.getOverlays().remove(mr);
					}
				}

				animationCirclesOSM.clear();

				animationCirclesRes.clear();

			} catch (Exception ignored) {}

			try {
				speedVectorsText.clear();
				if (osmMap != null) {
					for (TrackMarker mr : speedVectorsTextOSM.values()) {
						osmMap.getOverlays().remove(mr);
					}
				}

				speedVectorsTextOSM.clear();
				
			} catch (Exception ignored) {}

			try {
				otherTagsMap.clear();
				if (osmMap != null) {
					for (TrackMarker mr : otherTagsMapOSM.values()) {
						osmMap.getOverlays().remove(mr);
					}
				}

				otherTagsMapOSM.clear();

			} catch (Exception ignored) {}

			// Self tags are taken off the Google map explicitly. A failing remove ends only this
			// loop; the map is still cleared in the next block.
			try {
				for (Map.Entry<String, Marker> mapElement : selfTagsMap.entrySet()) {
					Marker tag = mapElement.getValue();
					tag.remove();
				}
			} catch (Exception ignored) {}

			try {
				selfTagsMap.clear();
				if (osmMap != null) {
					try {
						for (Map.Entry<String, TrackMarker> mapElement : selfTagsMapOSM.entrySet()) {
							TrackMarker tag = mapElement.getValue();
							osmMap.getOverlays().remove(tag);
						}
					} catch (Exception ignore) {}
				}

				selfTagsMapOSM.clear();
				sheredTagIds.clear();

			} catch (Exception ignored) {}

			if (pointsAdapter != null) {
				pointsAdapter.clearAll();
			}

			// Cleare markers from map
			if (mMap != null) {
				mMap.clear();
			}

			try {
				// Only the reference is dropped; mMap.clear() above has already taken this marker
				// off the Google map.
				selfMarker = null;
				if (osmMap != null && selfMarkerOSM != null) {
					osmMap.getOverlays().remove(selfMarkerOSM);
				}
				selfMarkerOSM = null;
			} catch (Exception ignored) {}

			// Clear selection of self tags
			selectedTag = null;
			selectedTagOSM = null;

			if (pointsAdapter != null) {
				pointsAdapter.setSelected(null);
			}

			// Set after every clear, when all position markers have just been dropped.
			wantReadAllPositions = true;

			ClearLineBetweenMarkers();

			if (myLocationButton != null) {
				myLocationButton.setVisibility(View.GONE);
			}

			MyPropertiesLib.getInstance().clearingMap = false;
		}


		// Clear all pathes drawings from map
		private void ClearPathes() {

			// Cleare pathes from map
			for (Map.Entry<String, Polyline> mapElement : MyPropertiesLib.getInstance().pathes.entrySet()) {
				Polyline mr = mapElement.getValue();
				mr.remove();
			}
			MyPropertiesLib.getInstance().pathes.clear();

			// Without an OSM map the OSM path entries are left in pathesOSM, while the Google
			// paths above are always removed.
			if (osmMap != null) {
				for (Map.Entry<String, TrackPolyline> mapElement : AppState.getInstance().pathesOSM.entrySet()) {
					TrackPolyline mr = mapElement.getValue();
					osmMap.getOverlays().remove(mr);
				}

				AppState.getInstance().pathesOSM.clear();
			}

		}

		// Remove tracks shared from the group from the map and delete their files
		private void ClearSharedTracksFromMap() {
			try {
				// Remove from pre-saved track path list
				MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.clear();

				int i;
				List<Marker> keptStartPoints = new ArrayList<>();
				List<Marker> keptEndPoints = new ArrayList<>();

				String key;

				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
					Marker endMarker = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i);
					Marker startMarker = MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i);
					// A marker matches a shared track when its title, with line breaks stripped,
					// plus ".gpx" equals the file name of a group path. For example, title
					// "Ride\n1" gives "Ride1.gpx", which matches "/tracks/Ride1.gpx".
					key = endMarker.getTitle().replace("\n", "") + ".gpx";
					boolean shared = false;
					for (Map.Entry<String, String> mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File(mapElement.getKey());

						if (key.equals(f.getName())) {
							MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i).remove();
							MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i).remove();
							shared = true;
						}
					}

					// Only the markers of tracks that are not shared in the group stay in the lists.
					if (!shared && !keptStartPoints.contains(startMarker)) {
						keptStartPoints.add(startMarker);
					}

					if (!shared && !keptEndPoints.contains(endMarker)) {
						keptEndPoints.add(endMarker);
					}
				}

				MyPropertiesLib.getInstance().GPXtracksEndPoints = keptEndPoints;
				MyPropertiesLib.getInstance().GPXtracksStartPoints = keptStartPoints;

				List<TrackMarker> keptStartPointsOSM = new ArrayList<>();
				List<TrackMarker> keptEndPointsOSM = new ArrayList<>();

				for (i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
					TrackMarker endMarker = AppState.getInstance().GPXtracksEndPointsOSM.get(i);
					TrackMarker startMarker = AppState.getInstance().GPXtracksStartPointsOSM.get(i);
					key = endMarker.getTitle().replace("\n", "") + ".gpx";
					boolean shared = false;
					for (Map.Entry<String, String> mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File(mapElement.getKey());

						if (key.equals(f.getName())) {
							osmMap.getOverlays().remove(AppState.getInstance().GPXtracksEndPointsOSM.get(i));
							osmMap.getOverlays().remove(AppState.getInstance().GPXtracksStartPointsOSM.get(i));
							shared = true;
						}
					}

					if (!shared && !keptStartPointsOSM.contains(startMarker)) {
						keptStartPointsOSM.add(startMarker);
					}

					if (!shared && !keptEndPointsOSM.contains(endMarker)) {
						keptEndPointsOSM.add(endMarker);
					}
				}

				AppState.getInstance().GPXtracksEndPointsOSM = keptEndPointsOSM;
				AppState.getInstance().GPXtracksStartPointsOSM = keptStartPointsOSM;

				List<Polyline> keptTracks = new ArrayList<>();
				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracks.size(); i++) {
					Polyline polyLine = MyPropertiesLib.getInstance().GPXtracks.get(i);
					// A tag of Boolean true marks a polyline that came from the group; any other
					// non-null tag must still be a Boolean or the cast throws and the outer catch
					// ends the whole method.
					if (polyLine.getTag() != null && (Boolean) polyLine.getTag()) {
						MyPropertiesLib.getInstance().GPXtracks.get(i).remove();
					} else {
						keptTracks.add(polyLine);
					}

				}
				MyPropertiesLib.getInstance().GPXtracks = keptTracks;

				List<TrackPolyline> keptTracksOSM = new ArrayList<>();
				for (i = 0; i < AppState.getInstance().GPXtracksOSM.size(); i++) {
					TrackPolyline trackPolyline = AppState.getInstance().GPXtracksOSM.get(i);
					if (trackPolyline.getTag() != null && (Boolean) trackPolyline.getTag()) {
						osmMap.getOverlays().remove(AppState.getInstance().GPXtracksOSM.get(i));
					} else {
						keptTracksOSM.add(trackPolyline);
					}
				}
				AppState.getInstance().GPXtracksOSM = keptTracksOSM;

				SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);

				String name;
				for (Map.Entry<String, String> mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
					key = mapElement.getKey();
					MyPropertiesLib.getInstance().GpxTracksOnTheMap.remove(key);

					tracksAdapter.notifyDataSetChanged();

					File f = new File(key);

					name = f.getName();
					MyPropertiesLib.getInstance().GPXtracksList.remove(name);
					tracksAdapter.RemoveTrackFromTrackList(name);

					// The graph title has no extension, so ".gpx" is appended before comparing.
					// The graph and track data are cleared only when the shown track is one being
					// removed.
					if (graphContent != null && graph != null && name.equals(graph.getTitle() + ".gpx")) {
						SetSeekBarTrackData(null);			// Clear track data seek bar

						FillTrackParameterValues(null, null);

						ClearGraphs();

					}
				}

				// Files are deleted only after every map and list entry is gone; a failed delete
				// is printed and skipped so GPXtracksfromGroup is still cleared below.
				try {
					for (Map.Entry<String, String> mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File(mapElement.getKey());
						if (f.exists()) {
							f.delete();
						}
					}
				} catch (Exception ex) {
					// Nothing to do
					System.err.println(ex.getLocalizedMessage());
				}

				// Cleared last because every loop above iterates this map.
				MyPropertiesLib.getInstance().GPXtracksfromGroup.clear();
				tracksAdapter.ClearShared();
			} catch (Exception ex) {
				ShowToast(ex.getLocalizedMessage());
			}
		}

		// Clear all tracks data (pathes on the map)
		private void ClearTracksDataFromMap() {
			int i;

			// Cleare pathes from map
			try {
				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracks.size(); i++) {
					MyPropertiesLib.getInstance().GPXtracks.get(i).remove();
				}

				MyPropertiesLib.getInstance().GPXtracks.clear();

				// Unlike ClearPathes, the OSM lists are cleared even when osmMap is null. The
				// three try blocks are independent, so a failure with the paths still lets both
				// marker lists be cleared.
				if (osmMap != null) {
					for (i = 0; i < AppState.getInstance().GPXtracksOSM.size(); i++) {
						osmMap.getOverlays().remove(AppState.getInstance().GPXtracksOSM.get(i));
					}
				}
				
				AppState.getInstance().GPXtracksOSM.clear();

			} catch (Exception ex) {
				System.err.println(ex.getLocalizedMessage());
			}

			// Remove markers
			try {
				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracksStartPoints.size(); i++) {
					MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i).remove();
				}
				MyPropertiesLib.getInstance().GPXtracksStartPoints.clear();
				
				if (osmMap != null) {
					for (i = 0; i < AppState.getInstance().GPXtracksStartPointsOSM.size(); i++) {
						osmMap.getOverlays().remove(AppState.getInstance().GPXtracksStartPointsOSM.get(i));
					}
				}
				AppState.getInstance().GPXtracksStartPointsOSM.clear();

			} catch (Exception ex) {
				System.err.println(ex.getLocalizedMessage());
			}

			try {
				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
					MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i).remove();
				}
				MyPropertiesLib.getInstance().GPXtracksEndPoints.clear();
				if (osmMap != null) {
					for (i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
						osmMap.getOverlays().remove(AppState.getInstance().GPXtracksEndPointsOSM.get(i));
					}
				}

				AppState.getInstance().GPXtracksEndPointsOSM.clear();

			} catch (Exception ex) {
				System.err.println(ex.getLocalizedMessage());
			}

			// Removing osmdroid overlays does not redraw the view, so an OSM map shown on screen
			// is invalidated after the removals.
			if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
				osmMap.invalidate();
			}

		}

		// Correct orientation with screen orientation
		private float CorrectOrientationWithScreen(float orientation) {
			// Get current screen orientation
			int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

			// Create display metrics
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;

			// Device with portrait natural orientation
			if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
					|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
				switch (rotation) {
					case Surface.ROTATION_90:
						return orientation + 90;
					case Surface.ROTATION_180:
						return orientation + 180;
					case Surface.ROTATION_270:
						return orientation + 270;

					default:
						return orientation;
				}
			} else {
				// Natural-landscape devices shift 90 and 270 the opposite way from portrait ones:
				// ROTATION_90 subtracts 90 and ROTATION_270 adds only 90.
				switch (rotation) {
					case Surface.ROTATION_90:
						return orientation  - 90;
					case Surface.ROTATION_180:
						return orientation  + 180;
					case Surface.ROTATION_270:
						return orientation  + 90;

					default:
						return orientation;
				}
			}
		}

		// Create and share deep link
		private void CreateAndShareLink() {
			ShareDeepLink(BuildLink());
		}

		private void CreateAndShareShortLink() {
			// The dialog is handed to the completion callback, which runs on this activity, so it
			// can be closed there on success or failure.
			BSProgressDialog dlgProgress = Utils.ShowProgressDiallog(this, getResources().getString(R.string.shareLink), getResources().getString(R.string.creatingLink));

			final String links = BuildDeepLink().toString();

			FirebaseDynamicLinks.getInstance().createDynamicLink()
					.setLongLink(Uri.parse(links))
					.buildShortDynamicLink()
					.addOnCompleteListener(this, task -> onShortLinkCreated(dlgProgress, task));
		}

		private void CreateRemoveAddActivityResultLauncher() {
			removeAddActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> onPurchaseResult((ActivityResult) result));
		}

		private void CreateSettingsActivityResultLauncher() {
			settingsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> onSettingsResult((ActivityResult) result));
		}

		// Initialize tappx banner
		private void CreateTappx() {

			// No banner is created unless showTappx is set. Any exception during setup is ignored,
			// which can leave tappxBanner unset or only partly configured.
			if (AppState.getInstance().showTappx) {
				try {
					Tappx.setCollectLocationEnabled(getApplicationContext(), true);

					tappxBanner = new TappxBanner(getApplicationContext(), "TAPPX_APP_KEY");

					// Size of the ad
					tappxBanner.setAdSize(TappxBanner.AdSize.SMART_BANNER);

					// The banner reloads every 20 seconds.
					tappxBanner.setRefreshTimeSeconds(20);

					tappxBanner.setListener(new TappxBannerListener() {
						@Override
						public void onBannerLoaded(TappxBanner banner) {
							// The container is emptied before the new banner is added, so it never
							// holds more than one banner. Nothing is shown unless msm is set.
							if (AppState.getInstance().msm) {
								mmv.removeAllViews();
								setAdViewWasRemoved(MapsActivity.this, true);
								// Add the newly loaded banner
								mmv.addView(banner);
								mmv.setVisibility(View.VISIBLE);

								if (getSlidingLayout(MapsActivity.this).getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
									getSlidingLayout(MapsActivity.this).refreshDrawableState();
								}
							}

						}


						@Override
						public void onBannerLoadFailed(TappxBanner banner, TappxAdError error) {
							// A retry is queued only while an ad view exists and retries are
							// allowed; it runs 30000 ms (30 s) after the failure.
							if (adView != null) {
								if (!adViewWasRemoved) {
									// Retry loading the ad after 30 seconds
									getAnchorView(MapsActivity.this).postDelayed(() -> retryBannerLoad(), 30000);
								}
							}
						}

						private void retryBannerLoad() {
							adView.loadAd(GetAdRequest());
						}

						// Clicks, expansion and collapse need no handling.
						@Override
						public void onBannerClicked(TappxBanner banner) {

						}

						@Override
						public void onBannerExpanded(TappxBanner banner) {

						}

						@Override
						public void onBannerCollapsed(TappxBanner banner) {

						}
					});

				} catch(Exception ignored) {}

			}
		}

		/**
		 * Package-level access to private state for helpers that receive the activity.
		 */
		static File getLoadGPXFile(MapsActivity activity) {
			return activity.loadGPXFile;
		}

		static void callInitMMVRewarded(MapsActivity activity) {
			activity.InitMMV_Rewarded();
		}

		private void DeleteTrack(final File delFile, final int position) {

			// Delete and cancel share this listener, so deleteTrackConfirmed must tell them apart
			// by `which`. The file and list position are captured for it.
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onDeleteTrackConfirmed(delFile, position, dialog, which);

			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			// Back or an outside tap dismisses the dialog without calling the listener, so the
			// track is kept.
			builder.setCancelable(true);
			builder.setMessage(getString(R.string.deleteConf, delFile.getName())).setPositiveButton(R.string.delete, dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener).show();

		}

    private void DeleteTrackFromStorage(final String TrackName, final boolean DoExit) {
        final String group = Utils.GetFirstGroup();
        final StorageReference fsTracksRef = FirebaseStorage.getInstance().getReference().child("Tracks/" + group);
        Uri file;
        StorageReference fileRef;
        File convFile = new File(TrackName);
        file = Uri.fromFile(convFile);
        fileRef = fsTracksRef.child(file.getLastPathSegment());

        final BSProgressDialog pd = Utils.ShowProgressDiallog(appContext, "", getResources().getString(R.string.pleaseWait));
        final String fName = file.getLastPathSegment();
        // DoExit is acted on only through the success path; on failure only the progress dialog is
        // closed.
        fileRef.delete().addOnSuccessListener(aVoid -> {
            // File deleted successfully
            onSharedTrackDeleted(pd, fName, DoExit, aVoid);
        }).addOnFailureListener(exception -> {
            // Uh-oh, an error occurred!
            Utils.HideProgressDiallog(pd);
        });
    }

    /**
     * Runs only for non-public groups that have viewer references, and removes this device's entry
     * under each of them.
     */
    private void DeleteViewer() {
        if (
                !(Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) &&
                        !(MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty())) {

            SignIn();

            // The try wraps the whole loop, so the first failing reference ends the loop and later
            // references keep their entry.
            try {
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                    DatabaseReference value = entry.getValue();
                    value.child(CurrentDeviceID).removeValue();
                }

            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * The last location is written with the final flag set before the listeners and database
     * references are torn down below.
     */
    private void DoExit() {
        if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().lastLatLng != null) {
            // save last location
            SaveLocationToFirebase(
                    MyPropertiesLib.getInstance().lastLatLng.latitude,
                    MyPropertiesLib.getInstance().lastLatLng.longitude,
                    MyPropertiesLib.getInstance().selfSpeed,
                    MyPropertiesLib.getInstance().selfRotation,
                    Utils.GetCurrentUTCTime(),
                    Math.round(MyPropertiesLib.getInstance().selfAccuracy),
                    MyPropertiesLib.getInstance().selfAltitude,
                    MyPropertiesLib.getInstance().batteryLevel,
                    true);
        }
        final SharedPreferences startPref = getSharedPreferences("startInfo", MODE_PRIVATE);
        final SharedPreferences.Editor ed = startPref.edit();
        ed.putBoolean("started", false);
        // commit() writes synchronously, so "started" is false on disk before the rest of shutdown
        // runs.
        ed.commit();

        setSharedPreferenceStringList(getApplicationContext(),
                GROUPS_LIST, AutoCompletePreference.GROUPS);

        setSharedPreferenceStringList(getApplicationContext(),
                PUBLIC_GROUPS_LIST, AutoCompletePreference.PUBLICGROUPS);

        HideNotificationBeacon();
        HideNotificationRecord();
        // Runs before DoWithMapKill, which calls KillDBReference, so the viewer references are
        // still in use at this point.
        DeleteViewer();
        DoWithMapKill();
        StopAppAliveService();
        ClearGPXTrackToWear();

        Utils.ReadSharedPreferencesAndSendToWear(this);

        Utils.ClearCachDir(appContext);
    }

    private void DoWithMapKill() {
        ClearLineBetweenMarkers();

        KillDBReference();

        // removeUpdates needs both the manager and the listener; if either was never set, there is
        // nothing to remove.
        if (
                AppState.getInstance().locationManager != null &&
                        AppState.getInstance().locationListener != null) {
            // remove listener
            AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
        }

        if (azimuthSensor != null) {
            azimuthSensor.UnregisterListener();
        }
    }

    //ValueAnimator to animate accuracy on the map
    private void DrawAnimatedCircle(String DeviceName) {
        if ((!(mMap == null)) && (MyPropertiesLib.getInstance().isScreenOn) &&
                (markersMap.containsKey(DeviceName) || CurrentDeviceID.equalsIgnoreCase(DeviceName)) &&
                (!animationCirclesRes.containsKey(DeviceName))) {
            final Marker _selfMarker = CurrentDeviceID.equalsIgnoreCase(DeviceName) ? selfMarker : markersMap.get(DeviceName);
            if (_selfMarker == null) {
                return;
            }

            // The device ID is passed as the animator's property name; the listeners read it back
            // through getPropertyName() to tell which device the animation belongs to. The value
            // runs from 4 to 14 over 500 ms.
            ObjectAnimator animator =
                    ObjectAnimator.ofInt(_selfMarker.getPosition(), DeviceName, 4, 14);
            animator.setDuration(500);
            animator.addUpdateListener(this::onCircleAnimationUpdate);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    animationCirclesRes.put(pn, pn);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    // Alpha 0 makes the outline fully transparent, hiding it once the animation
                    // ends.
                    int color = Color.argb(0, 255, 0, 0);
                    if (accuracyCircles.containsKey(pn)) {
                        Circle circle = accuracyCircles.get(pn);
                        if (circle != null) {
                            circle.setStrokeColor(color);
                        }

                        // The ID is released only when the device has a circle; otherwise it stays
                        // in the set.
                        animationCirclesRes.remove(pn);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    private void DrawAnimatedCircleOSM(String DeviceName) {
        if ((!(osmMap == null)) && (MyPropertiesLib.getInstance().isScreenOn) &&
                (markersMapOSM.containsKey(DeviceName) || CurrentDeviceID.equalsIgnoreCase(DeviceName)) &&
                (!animationCirclesRes.containsKey(DeviceName))) {
            org.osmdroid.views.overlay.Marker _selfMarker =
                    CurrentDeviceID.equalsIgnoreCase(DeviceName) ? selfMarkerOSM : markersMapOSM.get(DeviceName);
            if (_selfMarker == null) {
                return;
            }

            // The osmdroid position is wrapped in a LatLng only to give the animator a target; the
            // property name again carries the device ID.
            ObjectAnimator animator =
                    ObjectAnimator.ofInt(
                            new LatLng(_selfMarker.getPosition().getLatitude(), _selfMarker.getPosition().getLongitude()),
                            DeviceName, 4, 14);
            animator.setDuration(500);
            animator.addUpdateListener(this::onCircleAnimationUpdateOSM);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    animationCirclesRes.put(pn, pn);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    String pn = ((ObjectAnimator) animation).getPropertyName();
                    int color = Color.argb(0, 255, 0, 0);
                    if (accuracyCirclesOSM.containsKey(pn)) {
                        TrackPolyline circle = accuracyCirclesOSM.get(pn);
                        if (circle != null) {
                            circle.getOutlinePaint().setColor(color);
                        }

                        animationCirclesRes.remove(pn);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    private void DrawCircle(String DeviceName, LatLng location, float Accuracy) {
        final GoogleMap m = mMap;
        if (m == null) {
            return;
        }

        try {

            // The radius is capped at 1000 m, so one very poor fix cannot cover the whole map.
            if (Accuracy > 1000)
                Accuracy = 1000;

            // The circle is created once per device and then moved and resized in place.
            if (!(accuracyCircles.containsKey(DeviceName))) {
                CircleOptions circleOptions = new CircleOptions();
                // ARGB values: blue, with fill alpha 0x10 and a stronger stroke alpha of 0x40.
                circleOptions.fillColor(0x100000FF);
                circleOptions.strokeColor(0x400000FF);
                circleOptions.strokeWidth(4);
                circleOptions.center(location);
                circleOptions.radius(Accuracy);
                Circle circle = mMap.addCircle(circleOptions);
                accuracyCircles.put(DeviceName, circle);
            } else {
                Circle c = accuracyCircles.get(DeviceName);
                if (c != null) {
                    c.setCenter(location);
                    c.setRadius(Accuracy);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void DrawCircleOSM(String DeviceName, LatLng location, float Accuracy) {
        final MapView m = osmMap;
        if (m == null) {
            return;
        }

        try {

            if (Accuracy > 1000)
                Accuracy = 1000;

            if (!(accuracyCirclesOSM.containsKey(DeviceName))) {
                TrackPolyline cp = new TrackPolyline(osmMap);
                cp.setPoints(Polygon.pointsAsCircle(new GeoPoint(location.latitude, location.longitude), Accuracy));
                cp.getOutlinePaint().setColor(0x400000FF);
                cp.getOutlinePaint().setStrokeWidth(4);
                // The tag stores the capped radius, because the overlay itself keeps only the
                // computed outline points.
                cp.setTag(Accuracy);
                // Index 0 places the circle under every other overlay, so markers stay on top.
                osmMap.getOverlays().add(0, cp);
                accuracyCirclesOSM.put(DeviceName, cp);
            } else {
                TrackPolyline c = accuracyCirclesOSM.get(DeviceName);
                if (c != null) {
                    c.setPoints(Polygon.pointsAsCircle(new GeoPoint(location.latitude, location.longitude), Accuracy));
                    c.setTag(Accuracy);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Adds one point to the recorded track; the first point creates the line, later points are
     * appended.
     */
    private void DrawGPXPath(LatLng location) {
        try {
            int mapColor = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrack2);
            if (MyPropertiesLib.getInstance().GPXpath == null) {
                PolylineOptions po = new PolylineOptions();
                po.jointType(JointType.ROUND);
                po.endCap(new RoundCap());
                po.startCap(new RoundCap());
                po.add(location);
                po.width(trackWidth);
                po.color(mapColor);
                po.geodesic(true);
                MyPropertiesLib.getInstance().GPXpath = mMap.addPolyline(po);
            } else {
                Polyline p = MyPropertiesLib.getInstance().GPXpath;
                if (p != null) {
                    // The points are read, extended and written back with setPoints, because a
                    // Polyline has no call that adds a single point.
                    List<LatLng> points = p.getPoints();
                    points.add(location);
                    MyPropertiesLib.getInstance().GPXpath.setPoints(points);
                }
            }

            if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                if (AppState.getInstance().GPXpathOSM == null) {
                    TrackPolyline po = new TrackPolyline(osmMap);
                    po.addPoint(new GeoPoint(location.latitude, location.longitude));
                    po.getOutlinePaint().setStrokeWidth(trackWidth);
                    po.getOutlinePaint().setColor(mapColor);
                    po.setGeodesic(true);

                    // Index 0 keeps the track under the markers and accuracy circles.
                    osmMap.getOverlays().add(0, po);
                    AppState.getInstance().GPXpathOSM = po;
                } else {
                    PolyOverlayWithIW p = AppState.getInstance().GPXpathOSM;
                    // The points are copied into a new list before the new one is added, and the
                    // whole list is then set again.
                    List<GeoPoint> points = new ArrayList<>(p.getActualPoints());
                    points.add(new GeoPoint(location.latitude, location.longitude));

                    p.setPoints(points);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Draws one GPX track on whichever map is active, with start and finish markers, a wide track
     * line and thin lines over falling stretches, and builds the finish snippet with its stats. An
     * empty list only shows a toast. lastSelected opens the finish info window, fills the track
     * panel and fits the camera to the track.
     */
    private void DrawGPXTrack(final String GPXTitle, final List<Location> gpxList, boolean lastSelected) {
        try {

            if (gpxList.size() == 0) {
                ShowToast("Empty GPX file!");
                return;
            }
            List<PolylineOptions> grayPolylinesToAdd = new ArrayList<>();
            List<TrackPolyline> grayPolylinesToAddOSM = new ArrayList<>();

            PolylineOptions polylineOptions = null;
            PolylineOptions polylineOptionsDH = null;

            TrackPolyline polylineOptionsOSM = null;
            TrackPolyline polylineOptionsDHOSM = null;

            LatLng oldpos = null;
            double maxAlt = 0, minAlt = Double.MAX_VALUE;
            long start_t = 0, fin_t = 0, move_t = 0, moveInside_t = 0;
            float dist = 0, distDH = 0, maxSpeed = 0, avSpeed = 0;

            int trackColor = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrack2);
            int trackColorDH = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrackDH2);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            // Read by the same index as gpxList, so this list needs at least one entry per point.
            // Downhill is judged on these values, not on raw altitudes.
            List<Double> filteredAlts = Utils.GetFilteredAlt(gpxList);
            // Starting at 0 means the first pair of points is never treated as downhill.
            Double oldAlt = 0.0;
            for (int i = 0; i < gpxList.size(); i++) {
                Location nextPnt = gpxList.get(i);

                Double nextFilteredAlt = filteredAlts.get(i);

                // An altitude of exactly 0 counts as missing and is kept out of the min and max.
                if (nextPnt.getAltitude() != 0) {
                    minAlt = Math.min(minAlt, nextPnt.getAltitude());
                    maxAlt = Math.max(maxAlt, nextPnt.getAltitude());
                }

                // Running sum of speeds. Divided by the point count only at the finish.
                avSpeed += nextPnt.getSpeed();
                maxSpeed = Math.max(maxSpeed, nextPnt.getSpeed());

                LatLng pos = new LatLng(nextPnt.getLatitude(), nextPnt.getLongitude());

                // Time spent in motion
                if (nextPnt.getTime() != 0) {
                    if (nextPnt.getSpeed() > 0) {
                        if (move_t > 0)
                            moveInside_t += nextPnt.getTime() - move_t;
                        move_t = nextPnt.getTime();
                    } else {
                        if (move_t > 0)
                            moveInside_t += nextPnt.getTime() - move_t;
                        move_t = 0;
                    }
                }

                // The first point also becomes the finish when the list has one point, so both
                // markers are drawn then.
                if (i == 0) {

                    String markerName = "";
                    // start_t stays 0 when the first point has no time, and that later suppresses
                    // the duration lines.
                    if (nextPnt.getTime() != 0) {
                        markerName += displayDateFormat.format(new Date(nextPnt.getTime()));
                        markerName += System.lineSeparator();
                        start_t = nextPnt.getTime();
                    }

                    String altLabel = Utils.getEmojiByUnicode(0x1f5fb).trim();
                    if (altLabel.isEmpty())
                        altLabel = getResources().getString(R.string.altitude);
                    markerName += altLabel;

                    markerName += Utils.altitudeText(nextPnt.getAltitude(), MyPropertiesLib.getInstance().units == 1, this);

                    // Start marker draw
                    MarkerOptions startMarkerOpt = new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_startpath))
                            .anchor(0.5f, 0.5f)
                            .snippet(markerName)
                            .title(getResources().getString(R.string.start))
                            .zIndex(minutesToShow + 2);

                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                        Marker tsm = mMap.addMarker(startMarkerOpt);
                        // The tag carries the point list, so a tapped marker can lead back to its
                        // track.
                        if (tsm != null)
                            tsm.setTag(gpxList);
                        MyPropertiesLib.getInstance().GPXtracksStartPoints.add(tsm);
                    }
                    if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                        TrackMarker tsm = new TrackMarker(osmMap, startMarkerOpt, ResourcesCompat.getDrawable(appContext.getResources(), R.mipmap.ic_startpath, null), this);
                        tsm.setTag(gpxList);
                        // Index 0 puts it at the bottom of the osmdroid overlay list. Later
                        // inserts at 0 and 1 push it up, so the markers end up drawn above the
                        // track lines.
                        osmMap.getOverlays().add(0, tsm);
                        AppState.getInstance().GPXtracksStartPointsOSM.add(tsm);
                    }

                    // Track draw
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions();
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.endCap(new RoundCap());
                        polylineOptions.startCap(new RoundCap());
                    }
                    polylineOptions.geodesic(true);
                    polylineOptions.add(pos);
                    polylineOptions.width(trackWidth);
                    polylineOptions.color(trackColor);
                    if (polylineOptionsOSM == null && osmMap != null)
                        polylineOptionsOSM = new TrackPolyline(osmMap);
                    if (polylineOptionsOSM != null) {
                        {
                            polylineOptionsOSM.setGeodesic(true);
                            polylineOptionsOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                            polylineOptionsOSM.getOutlinePaint().setStrokeWidth(trackWidth);
                            polylineOptionsOSM.getOutlinePaint().setColor(trackColor);
                        }
                    }
                }

                // Only true for the first point, so no segment or distance is added for it.
                if (oldpos == null) {
                    oldpos = pos;
                } else {

                    // Both filtered altitudes must be non-zero and falling. Zero is treated as no
                    // data, the same as for min and max.
                    if (nextFilteredAlt != 0 && oldAlt != 0 && nextFilteredAlt < oldAlt) {

                        // Draw downhill
                        if (polylineOptionsDH == null) {
                            polylineOptionsDH = new PolylineOptions();
                            polylineOptionsDH.jointType(JointType.ROUND);
                            polylineOptionsDH.endCap(new RoundCap());
                            polylineOptionsDH.startCap(new RoundCap());
                            // Starting a new downhill line at the previous point joins it to the
                            // segment that just began falling.
                            polylineOptionsDH.add(oldpos);
                        }
                        polylineOptionsDH.geodesic(true);
                        polylineOptionsDH.add(pos);
                        polylineOptionsDH.width(trackWidthDH);
                        polylineOptionsDH.color(trackColorDH);
                        if (polylineOptionsDHOSM == null && osmMap != null) {
                            polylineOptionsDHOSM = new TrackPolyline(osmMap);
                        }
                        if (polylineOptionsDHOSM != null) {
                            polylineOptionsDHOSM.setGeodesic(true);
                            polylineOptionsDHOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                            polylineOptionsDHOSM.getOutlinePaint().setStrokeWidth(trackWidthDH);
                            polylineOptionsDHOSM.getOutlinePaint().setColor(trackColorDH);
                        }

                        // Raw point-to-point distance in metres, summed only over falling
                        // segments.
                        distDH += gpxList.get(i - 1).distanceTo(nextPnt);
                    } else {
                        // Save downhill draw
                        if (polylineOptionsDH != null) {
                            grayPolylinesToAdd.add(polylineOptionsDH);
                            polylineOptionsDH = null;
                        }
                        if (polylineOptionsDHOSM != null) {
                            grayPolylinesToAddOSM.add(polylineOptionsDHOSM);
                            polylineOptionsDHOSM = null;
                        }
                    }

                    // Draw track
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions();
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.endCap(new RoundCap());
                        polylineOptions.startCap(new RoundCap());
                        polylineOptions.add(oldpos);
                        polylineOptions.width(trackWidth);
                        polylineOptions.color(trackColor);
                    }
                    polylineOptions.geodesic(true);
                    polylineOptions.add(pos);
                    polylineOptions.width(trackWidth);
                    polylineOptions.color(trackColor);
                    if (polylineOptionsOSM == null && osmMap != null) {
                        polylineOptionsOSM = new TrackPolyline(osmMap);
                    }
                    if (polylineOptionsOSM != null) {
                        polylineOptionsOSM.setGeodesic(true);
                        polylineOptionsOSM.addPoint(new GeoPoint(pos.latitude, pos.longitude));
                        polylineOptionsOSM.getOutlinePaint().setStrokeWidth(trackWidth);
                        polylineOptionsOSM.getOutlinePaint().setColor(trackColor);
                    }

                    // Total distance in metres over every consecutive pair of points.
                    dist += gpxList.get(i - 1).distanceTo(nextPnt);
                }

                if (i == gpxList.size() - 1) { // End marker draw

                    String markerName = "";
                    if (nextPnt.getTime() != 0) {
                        markerName += displayDateFormat.format(new Date(nextPnt.getTime()));
                        markerName += System.lineSeparator();
                    }

                    // The durations need time on both the first and the last point. fin_t is in
                    // milliseconds.
                    if (nextPnt.getTime() != 0 && start_t != 0) {
                        fin_t = nextPnt.getTime() - start_t;

                        markerName += Utils.GetTimeCaption(appContext)
                                + " " + Utils.GetDuration((fin_t), this);
                        markerName += System.lineSeparator();

                        String inMoveLabel = Utils.getEmojiByUnicode(0x1f3c3).trim();
                        if (inMoveLabel.isEmpty())
                            inMoveLabel = Utils.GetTimeCaption(appContext)
                                    + " " + getResources().getString(R.string.in_move);
                        else
                            inMoveLabel = Utils.GetTimeCaption(appContext) + inMoveLabel;
                        markerName += inMoveLabel
                                + " " + Utils.GetDuration(moveInside_t, this);
                        markerName += System.lineSeparator();
                    }

                    markerName += Utils.GetDistanceCaption(appContext)
                            + " " + Utils.distanceText(dist, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += System.lineSeparator();
                    String distDh = Utils.GetDistanceDHCaption(appContext)
                            + " " + Utils.distanceText(distDH, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += distDh;
                    markerName += System.lineSeparator();

                    String mSpeed = Utils.speedText(maxSpeed, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += Utils.GetSpeedMaxCaption(appContext)
                            + " " + mSpeed;
                    markerName += System.lineSeparator();

                    // Without a duration this stays the mean of recorded speeds. With one, it
                    // becomes distance over elapsed seconds: 12000 m over 3600000 ms gives 3.33
                    // m/s.
                    avSpeed /= gpxList.size();
                    if (fin_t > 0)
                        avSpeed = dist / ((float) (fin_t) / 1000f);
                    String aSpeed = Utils.speedText(avSpeed, MyPropertiesLib.getInstance().units == 1, this);
                    markerName += Utils.GetSpeedAvCaption(appContext)
                            + " " + aSpeed;
                    markerName += System.lineSeparator();

                    String altLabel = Utils.getEmojiByUnicode(0x1f5fb).trim();
                    if (altLabel.isEmpty())
                        altLabel = getResources().getString(R.string.altitudeLong);
                    markerName += altLabel;

                    markerName += Utils.altitudeText(nextPnt.getAltitude(), MyPropertiesLib.getInstance().units == 1, this);
                    markerName += System.lineSeparator();

                    // No non-zero altitude was seen, so the sentinel is reset to 0 and the
                    // reported difference is 0.
                    if (minAlt == Double.MAX_VALUE)
                        minAlt = 0;
                    String altDiff = Utils.altitudeText(Math.abs(maxAlt - minAlt), MyPropertiesLib.getInstance().units == 1, this);

                    markerName += Utils.GetAltDiffCaption(appContext) + " " + altDiff;

                    String name = getResources().getString(R.string.finish);
                    if (!GPXTitle.isEmpty()) {
                        // Titles over 25 characters break after the 20th. A 30-character title
                        // shows as 20 + line break + 10. Titles of 21 to 25 characters stay on one
                        // line.
                        if (GPXTitle.length() > 25) {
                            name = GPXTitle.substring(0, 20) + "\n" + GPXTitle.substring(20);
                        } else
                            name = GPXTitle;
                    }
                    // Finish marker draw
                    MarkerOptions finishMarkerOpt = new MarkerOptions()
                            .position(pos)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_endpath))
                            .anchor(0.2f, 0.9f)
                            .title(name)
                            .snippet(markerName)
                            .zIndex(minutesToShow + 2);

                    if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                        Marker tsm = mMap.addMarker(finishMarkerOpt);
                        if (tsm != null)
                            tsm.setTag(gpxList);
                        MyPropertiesLib.getInstance().GPXtracksEndPoints.add(tsm);

                        if (lastSelected && tsm != null) {
                            tsm.showInfoWindow();
                            AppState.getInstance().isTrackMarkerSelected = true;
                            SetSeekBarTrackData(gpxList);
                            FillTrackParameterValues(tsm.getTitle(), tsm.getSnippet());
                            if (tsm.getTitle() != null)
                                DrawSpeedGraph(tsm.getTitle().replace("\n", ""));
                            UpdateShareTrackButtonState();
                        }
                    }
                    if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                        TrackMarker tsm = new TrackMarker(osmMap, finishMarkerOpt, ResourcesCompat.getDrawable(appContext.getResources(), R.mipmap.ic_endpath, null), this);
                        tsm.setTag(gpxList);
                        osmMap.getOverlays().add(0, tsm);
                        AppState.getInstance().GPXtracksEndPointsOSM.add(tsm);
                        if (lastSelected) {
                            tsm.showInfoWindow();
                            AppState.getInstance().isTrackMarkerSelectedOSM = true;
                            SetSeekBarTrackData(gpxList);
                            FillTrackParameterValues(tsm.getTitle(), tsm.getSnippet());
                            if (tsm.getTitle() != null)
                                DrawSpeedGraph(tsm.getTitle().replace("\n", ""));
                            UpdateShareTrackButtonState();
                        }
                    }
                }

                oldpos = pos;
                boundsBuilder.include(pos);

                oldAlt = nextFilteredAlt;
            }

            // Add converted GPX path to main path
            if (MyPropertiesLib.getInstance().IsGoogleMaps() && polylineOptions != null && mMap != null) {
                Polyline tmpp = mMap.addPolyline(polylineOptions);
                // The tag records isGPXFromGroup for each added line.
                tmpp.setTag(isGPXFromGroup);
                MyPropertiesLib.getInstance().GPXtracks.add(tmpp);
            }

            if (MyPropertiesLib.getInstance().IsOSM() && polylineOptionsOSM != null && osmMap != null) {
                // Inserted at 0 below everything, including this track's markers.
                osmMap.getOverlays().add(0, polylineOptionsOSM);
                polylineOptionsOSM.setTag(isGPXFromGroup);
                AppState.getInstance().GPXtracksOSM.add(polylineOptionsOSM);
            }

            // Add downhill segments
            if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
                for (int i = 0; i < grayPolylinesToAdd.size(); i++) {
                    Polyline tmpp = mMap.addPolyline(grayPolylinesToAdd.get(i));
                    tmpp.setTag(isGPXFromGroup);
                    MyPropertiesLib.getInstance().GPXtracks.add(tmpp);
                }
                grayPolylinesToAdd.clear();
            }
            if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                for (int i = 0; i < grayPolylinesToAddOSM.size(); i++) {
                    // Index 1 puts each downhill line right above the main track at 0. The thin
                    // line is then drawn over the wide one and under the markers.
                    osmMap.getOverlays().add(1, grayPolylinesToAddOSM.get(i));
                    grayPolylinesToAddOSM.get(i).setTag(isGPXFromGroup);
                    AppState.getInstance().GPXtracksOSM.add(grayPolylinesToAddOSM.get(i));
                }
                grayPolylinesToAddOSM.clear();
            }

            if (lastSelected) {
                // The list is non-empty here, so the builder has at least one point.
                // LatLngBounds.Builder.build throws when none were included.
                MoveCamera(boundsBuilder.build(), 0.35f);
                // Set 5000 ms ahead of now, not to now.
                lastInteractTime = System.currentTimeMillis() + 5000;
            }
        }
        catch (Exception er) {
            ShowToast(er.getLocalizedMessage());
        }
    }

    /**
     * Fills the out-of-screen view with a direction, distance, alpha and colour for every marker
     * outside the visible region. The own position is filled too when it is off screen. Then it
     * asks the view to redraw.
     */
    private void DrawOutOfScreenMarkers() {

        // drawingOutOfScreenMarkers keeps calls from overlapping. It is cleared after the work,
        // including after a caught exception, and when the view is still drawing.
        if (acv != null && !drawingOutOfScreenMarkers) {
            drawingOutOfScreenMarkers = true;
            try {
                if (acv.drawing) {
                    drawingOutOfScreenMarkers = false;
                    return;
                }

                // All lists are cleared on each pass, so only markers still off screen get drawn.
                acv.isAmbient = false;
                acv.anglesToDraw.clear();
                acv.alphasToDraw.clear();
                acv.colorsToDraw.clear();
                acv.distancesToDraw.clear();
                acv.isScreenRound = getResources().getConfiguration().isScreenRound();
                acv.isOSM = !MyPropertiesLib.getInstance().IsGoogleMaps();
                acv.displayDensity = displayDensity;
                // NaN stays unless the own marker is found off screen below.
                acv.selfAngle = Double.NaN;
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    LatLng mapCenter = mMap.getCameraPosition().target;
                    if (selfMarker != null && !visibleBounds.contains(selfMarker.getPosition())) {
                        Location mapCenterL = new Location("");
                        mapCenterL.setLatitude(mapCenter.latitude);
                        mapCenterL.setLongitude(mapCenter.longitude);
                        Location markerCenterL = new Location("");
                        markerCenterL.setLatitude(selfMarker.getPosition().latitude);
                        markerCenterL.setLongitude(selfMarker.getPosition().longitude);
                        double bearingOut = mapCenterL.bearingTo(markerCenterL);
                        // bearingTo gives -180 to 180. The reverse bearing is about bearingOut ± 180,
                        // and adding 180 with the sign of bearingOut brings it near bearingOut. For
                        // example, bearingOut = 90 and reverse = -88 give bearingBack = 92, so
                        // meanBearing = 91, the mean of the bearings at both ends of the path.
                        double bearingBack = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(bearingOut));
                        double meanBearing = (bearingOut + bearingBack) / 2.0;
                        // Subtracting the camera bearing turns the compass direction into one
                        // relative to the rotated map.
                        acv.selfAngle = meanBearing - mMap.getCameraPosition().bearing;
                        acv.selfDistanceToDraw = mapCenterL.distanceTo(markerCenterL);
                    }
                    for (int i = 0; i < markersMap.size(); i++) {
                        // Keys and values are paired by array index, so the map must not change
                        // between these two calls.
                        Marker m = (Marker) markersMap.values().toArray()[i];
                        String markerId = (String) markersMap.keySet().toArray()[i];
                        if (!visibleBounds.contains(m.getPosition())) {

                            Location mapCenterL = new Location("");
                            mapCenterL.setLatitude(mapCenter.latitude);
                            mapCenterL.setLongitude(mapCenter.longitude);
                            Location markerCenterL = new Location("");
                            markerCenterL.setLatitude(m.getPosition().latitude);
                            markerCenterL.setLongitude(m.getPosition().longitude);
                            double bearingOut = mapCenterL.bearingTo(markerCenterL);
                            double bearingBack = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(bearingOut));
                            double meanBearing = (bearingOut + bearingBack) / 2.0;

                            acv.anglesToDraw.add(meanBearing - mMap.getCameraPosition().bearing);
                            acv.distancesToDraw.add(mapCenterL.distanceTo(markerCenterL));
                            // Maps alpha 0..1 to 0..255. 255.999 lets 1.0 truncate to 255 and
                            // never reach 256, and 0.5 gives 127.
                            acv.alphasToDraw.add((int) (m.getAlpha() * 255.999));
                            // 1 is the colour used when the marker has no stored colour.
                            int color = 1;
                            if (markersColorsMap.containsKey(markerId))
                                color = Utils.getSecondDozen(markersColorsMap.get(markerId));
                            acv.colorsToDraw.add(color);
                        }
                    }
                } else {
                    LatLng min = new LatLng(osmMap.getProjection().getSouthWest().getLatitude(), osmMap.getProjection().getSouthWest().getLongitude());
                    LatLng max = new LatLng(osmMap.getProjection().getNorthEast().getLatitude(), osmMap.getProjection().getNorthEast().getLongitude());
                    // LatLngBounds rejects a southern latitude above the northern one, so corners
                    // that fail this check skip the OSM pass.
                    if (min.latitude < max.latitude) {
                        LatLngBounds visibleBounds = new LatLngBounds(min, max);
                        LatLng mapCenter = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
                        if (selfMarkerOSM != null && !visibleBounds.contains(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()))) {
                            Location mapCenterL = new Location("");
                            mapCenterL.setLatitude(mapCenter.latitude);
                            mapCenterL.setLongitude(mapCenter.longitude);
                            Location markerCenterL = new Location("");
                            markerCenterL.setLatitude(selfMarkerOSM.getPosition().getLatitude());
                            markerCenterL.setLongitude(selfMarkerOSM.getPosition().getLongitude());
                            double bearingOut = mapCenterL.bearingTo(markerCenterL);
                            double bearingBack = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(bearingOut));
                            double meanBearing = (bearingOut + bearingBack) / 2.0;
                            acv.selfAngle = meanBearing + osmMap.getMapOrientation();
                            acv.selfDistanceToDraw = mapCenterL.distanceTo(markerCenterL);
                        }
                        for (int i = 0; i < markersMapOSM.size(); i++) {
                            TrackMarker m = (TrackMarker) markersMapOSM.values().toArray()[i];
                            String markerId = (String) markersMapOSM.keySet().toArray()[i];
                            if (!visibleBounds.contains(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()))) {
                                Location mapCenterL = new Location("");
                                mapCenterL.setLatitude(mapCenter.latitude);
                                mapCenterL.setLongitude(mapCenter.longitude);
                                Location markerCenterL = new Location("");
                                markerCenterL.setLatitude(m.getPosition().getLatitude());
                                markerCenterL.setLongitude(m.getPosition().getLongitude());
                                double bearingOut = mapCenterL.bearingTo(markerCenterL);
                                double bearingBack = markerCenterL.bearingTo(mapCenterL) + (180.0 * Math.signum(bearingOut));
                                double meanBearing = (bearingOut + bearingBack) / 2.0;
                                // osmdroid orientation is added here, while the camera bearing is
                                // subtracted on the Google path.
                                acv.anglesToDraw.add(meanBearing + osmMap.getMapOrientation());
                                acv.distancesToDraw.add(mapCenterL.distanceTo(markerCenterL));
                                acv.alphasToDraw.add((int) (m.getAlpha() * 255.999));
                                int color = 1;
                                if (markersColorsMap.containsKey(markerId))
                                    color = Utils.getSecondDozen(markersColorsMap.get(markerId));
                                acv.colorsToDraw.add(color);
                            }
                        }
                    }
                }
                acv.postInvalidate();
            } catch (Exception ignored) {
            }
            drawingOutOfScreenMarkers = false;
        }
    }

	private String GetSnippetTextTrackPoint(Location location, float rotationDegrees, Location startLocation, float distanceTwoPointsM, double elevationRange) {
		String result = "";
		// A time of 0 means the fix has no timestamp, so the date line is skipped.
		if (location.getTime() != 0) {
			result += displayDateFormat.format(new Date(location.getTime()));
			result += System.lineSeparator();
		}

		// The duration is shown only when both points have timestamps. It is positive when
		// startLocation is the earlier point.
		if (location.getTime() != 0 && startLocation.getTime() != 0) {
			long duration = location.getTime() - startLocation.getTime();
			result += Utils.GetTimeCaption(appContext) + " " + Utils.GetDuration(duration, this);
			result += System.lineSeparator();
		}
		String distanceTwoPoints = Utils.distanceText(distanceTwoPointsM, MyPropertiesLib.getInstance().units == 1, this);
		result += Utils.GetDistanceCaption(appContext) + " " + distanceTwoPoints;
		result += System.lineSeparator();
		result += Utils.speedText(location.getSpeed(), MyPropertiesLib.getInstance().units == 1, this);
		// When the emoji helper returns blank, the localized text label is used instead.
		String direction = Utils.getEmojiByUnicode(0X1F4D0).trim();
		if (direction.isEmpty())
			direction = getResources().getString(R.string.rotation);
		// The remainder keeps the sign of the dividend, so negative angles are shifted up into
		// 0..360; -30 gives -30 and then 330, and 725 gives 5.
		final float degreesToCheck = rotationDegrees % 360;
		rotationDegrees = (degreesToCheck < 0) ? 360 + degreesToCheck : degreesToCheck;
		result += System.lineSeparator() + direction + Math.round(rotationDegrees) + "°";
		double altitude = location.getAltitude();  // Get altitude in meters
		String altitudeLabel = Utils.getEmojiByUnicode(0X1F5FB).trim();
		if (altitudeLabel.isEmpty())
			altitudeLabel = getResources().getString(R.string.altitude);

		result += System.lineSeparator() + altitudeLabel + Utils.altitudeText(altitude, MyPropertiesLib.getInstance().units == 1, this);
		result += System.lineSeparator() + Utils.GetAltDiffCaption(appContext) + " " + Utils.altitudeText(elevationRange, MyPropertiesLib.getInstance().units == 1, this);
		return result;
	}

	private void DrawSpeedGraph(String devID) {
		try
		{
			// Old graphs are cleared first so repeated calls do not stack series.
			ClearGraphs();
			if (graph != null) {
				// At least two points are needed for a graph. The x axis is the point index, not
				// time.
				if (gpxListCur != null && gpxListCur.size() >= 2) {
					// first mSeries is a line
					LineGraphSeries<DataPoint> altitudeSeries = new LineGraphSeries<>();
					altitudeSeries.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
					altitudeSeries.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
					altitudeSeries.setDrawBackground(true);

					LineGraphSeries<DataPoint> speedSeries = new LineGraphSeries<>();
					speedSeries.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
					List<DataPoint> mSpeedSeriesXY = new ArrayList<>();
					List<DataPoint> mAltitudeSeriesXY = new ArrayList<>();
					float minAltitude = Float.MAX_VALUE;
					float maxAltitude = 0;
					float minSpeed = Float.MAX_VALUE;
					float maxSpeed = 0;
					for (int i = 0; i < gpxListCur.size(); i++) {
						float speed = gpxListCur.get(i).getSpeed();
						float altitude = (float) gpxListCur.get(i).getAltitude();

						mAltitudeSeriesXY.add(new DataPoint(i, altitude));
						mSpeedSeriesXY.add(new DataPoint(i, speed));

						minAltitude = Math.min(minAltitude, altitude);
						maxAltitude = Math.max(maxAltitude, altitude);
						minSpeed = Math.min(minSpeed, speed);
						maxSpeed = Math.max(maxSpeed, speed);
					}
					DataPoint[] altitudePoints = mAltitudeSeriesXY.toArray(new DataPoint[0]);
					altitudeSeries.resetData(altitudePoints);
					graph.addSeries(altitudeSeries);

					DataPoint[] speedPoints = mSpeedSeriesXY.toArray(new DataPoint[0]);
					speedSeries.resetData(speedPoints);
					graph.getSecondScale().addSeries(speedSeries);

					// The speed scale is bounded by the lowest and highest speeds in the track.
					graph.getSecondScale().setMinY(minSpeed);
					graph.getSecondScale().setMaxY(maxSpeed);

					graph.getViewport().setXAxisBoundsManual(true);
					graph.getViewport().setMinX(0);
					graph.getViewport().setMaxX(gpxListCur.size() - 1);
					UpdateGraphPosition(gpxListCur.size() - 1);
					// tapping a point of the altitude series moves the graph position marker
					altitudeSeries.setOnDataPointTapListener((tappedSeries, dataPoint) -> onAltitudeGraphPointTap(tappedSeries, dataPoint));

					graph.setTitle(devID);
				}
			}
		}
		catch (Exception err) {
			// Any drawing failure is shown to the user instead of being thrown.
			ShowToast(err.getLocalizedMessage());
		}
	}

	private void DrawSpeedVector(final String devID, LatLng loc, float speed, float bearing, int colorIndex, float opacLev, int altitude) {
		try {
			// A vector is drawn only in aero mode or when speed vectors are enabled, and only if
			// altitude is positive or speed exceeds 1.5. Otherwise the existing markers are
			// hidden, not removed, so they can be reused later.
			if ((aero || AppState.getInstance().showSpeedVector) && (altitude > 0 || speed > 1.5))
			{
				// This caps the value passed to the bitmap drawing, so very high speeds all draw
				// as 100.
				if (speed > 100) {
					speed = 100;
				}
				int curClr;
				// The device's own marker is always blue. Other devices take their colour from
				// index colorIndex.
				if (CurrentDeviceID.equalsIgnoreCase(devID)) {
					curClr = Color.BLUE;
				} else {
					curClr = Utils.getColorFromIndex(colorIndex);
				}
				String altitudeLabel = "";
				if (AppState.getInstance().showAlitude || aero) {
					altitudeLabel = Utils.altitudeText(altitude, MyPropertiesLib.getInstance().units == 1, appContext);
				}
				BitmapDescriptor bmd = Utils.DrawTextAndLineToBitmapDescriptor(altitudeLabel, 8, speed, curClr, displayDensity, iconSize);
				if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
					// Each device ID has one marker, created on first use and then updated in
					// place.
					if (!speedVectorsText.containsKey(devID)) {
						MarkerOptions markerOptions = new MarkerOptions().position(loc).icon(bmd).anchor(.5f, .5f).rotation(bearing).flat(true).alpha(opacLev).zIndex(1);
						Marker marker = mMap.addMarker(markerOptions);
						speedVectorsText.put(devID, marker);
					}
					else {
						Marker markerCur = speedVectorsText.get(devID);

						if (markerCur != null) {
							markerCur.setIcon(bmd);
							markerCur.setPosition(loc);
							markerCur.setRotation(bearing);
							markerCur.setVisible(true);
							markerCur.setAlpha(opacLev);
							markerCur.setAnchor(0.5f, 0.5f);
						}
					}
				} else if (osmMap != null) {
					Bitmap bmOSM = Utils.DrawTextAndLineToBitmap(altitudeLabel, 8, speed, curClr, displayDensity, iconSize);
					if (!speedVectorsTextOSM.containsKey(devID)) {
						// The OSM marker reuses the Google MarkerOptions for position, anchor and
						// rotation, but its icon is the separate bitmap built above.
						MarkerOptions markerOptions = new MarkerOptions().position(loc).icon(bmd).anchor(.5f, .5f).rotation(bearing).flat(true).alpha(opacLev).zIndex(1);
						TrackMarker trackMarker = new TrackMarker(osmMap, markerOptions, new BitmapDrawable(getResources(), bmOSM), null);
						// osmdroid draws overlays in list order, so inserting at index 0 puts the
						// speed vector beneath overlays added later.
						osmMap.getOverlays().add(0, trackMarker);
						speedVectorsTextOSM.put(devID, trackMarker);
					} else {
						TrackMarker markerCurOSM = speedVectorsTextOSM.get(devID);

						if (markerCurOSM != null) {
							markerCurOSM.setIcon(new BitmapDrawable(getResources(), bmOSM));
							markerCurOSM.setPosition(new GeoPoint(loc.latitude, loc.longitude));
							markerCurOSM.setRotation(bearing);
							markerCurOSM.setVisible(true);
							markerCurOSM.setAlpha(opacLev);
							markerCurOSM.setAnchor(0.5f, 0.5f);
							// An open info window is closed on every update, so moving the marker
							// never leaves a stale popup.
							if (markerCurOSM.isInfoWindowOpen() || markerCurOSM.isInfoWindowShown()) {
								markerCurOSM.closeInfoWindow();
							}
						}
					}
				}
			} else {
				if (speedVectorsText.containsKey(devID)) {
					Marker markerCur = speedVectorsText.get(devID);
					// requireNonNull throws if the map holds a null for this key; the outer catch
					// ignores it, as it does every other error here.
					Objects.requireNonNull(markerCur).setVisible(false);
				}
				if (speedVectorsTextOSM.containsKey(devID)) {
					TrackMarker markerCurOSM = speedVectorsTextOSM.get(devID);
					Objects.requireNonNull(markerCurOSM).setVisible(false);
				}
			}

		} catch (Exception err) {
		}
	}

	private int GetRandomColor() {
		int[] colors = getResources().getIntArray(R.array.rainbow);
		// An empty rainbow array makes nextInt throw IllegalArgumentException.
		int index = random.nextInt(colors.length);

		return colors[index];
	}

	private void EditTagText(final Marker markerCur, final TrackMarker markerCurOSM, final boolean doEdit) {
		// There is nothing to edit without a Google marker, even if an OSM marker exists.
		if (markerCur == null)
			return;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		if (newTag) {
			alertDialog.setTitle(R.string.newTag);
		}
		else {
			alertDialog.setTitle(R.string.editTag);
		}
		params.setMargins(20, 20, 20, 20);
		ScrollView sv = new ScrollView(this);
		LinearLayout linearL = new LinearLayout(this);
		linearL.setLayoutParams(params);
		linearL.setOrientation(LinearLayout.VERTICAL);
		final TextInputLayout titleLayout = new TextInputLayout(this);
		titleLayout.setLayoutParams(params);
		titleLayout.setHint(getString(R.string.title));
		final AutoCompleteTextView titleEdit = new AutoCompleteTextView(this);
		titleEdit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		titleEdit.setText(markerCur.getTitle());
		titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		titleEdit.setSelectAllOnFocus(true);
		titleLayout.addView(titleEdit);
		linearL.addView(titleLayout);
		final TextInputLayout snippetLayout = new TextInputLayout(this);
		snippetLayout.setLayoutParams(params);
		snippetLayout.setHint(getString(R.string.snippet));
		final AutoCompleteTextView snippetEdit = new AutoCompleteTextView(this);
		snippetEdit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		snippetEdit.setText(markerCur.getSnippet());
		snippetEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		snippetEdit.setSelectAllOnFocus(true);
		snippetLayout.addView(snippetEdit);
		linearL.addView(snippetLayout);

		final AutoCompleteTextView colorEdit = new AutoCompleteTextView(this);
		final TextInputLayout colorLayout = new TextInputLayout(this);
		colorLayout.setLayoutParams(params);
		colorLayout.setHint(getString(R.string.color));
		int secondDozen = 0;

		try {
			// If the tag is null or has no entry in selfTagsMapCol, the lookup throws; the
			// exception is caught and index 0 is kept, so the first colour in listColor2 is shown.
			secondDozen = Utils.getSecondDozen(selfTagsMapCol.get(markerCur.getTag().toString()));
		}
		catch(Exception err)
		{
			System.err.println(err.getLocalizedMessage());
		}
		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.listColor2));

		colorEdit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		colorEdit.setText(getResources().getStringArray(R.array.listColor2)[secondDozen]);

		colorEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		colorEdit.setSelectAllOnFocus(true);

		colorEdit.setAdapter(colorAdapter);
		// Without a key listener the colour field cannot be typed into. A touch opens the
		// dropdown, and returning false lets normal touch handling continue.
		colorEdit.setKeyListener(null);
		colorEdit.setOnTouchListener((v, event) -> {
			((AutoCompleteTextView)v).showDropDown();
			return false;
		});

		colorLayout.addView(colorEdit);
		linearL.addView(colorLayout);
		sv.addView(linearL);
		alertDialog.setView(sv);
		alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> onEditTagConfirmed(markerCur, titleEdit, snippetEdit, markerCurOSM, colorEdit, doEdit, dialog, which));
		alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> onEditTagCancelled(markerCur, markerCurOSM, dialog, which));

		alertDialog.show();
	}

	private void DrawPath(final String deviceId, LatLng loc, int color) {
		try {
			// The own device's path is always blue, whatever colour was passed.
			if (CurrentDeviceID.equalsIgnoreCase(deviceId))
				color = Color.BLUE;

			// Each device ID has one polyline, created with its first point and then extended by
			// one point per call.
			if (MyPropertiesLib.getInstance().pathes.containsKey(deviceId)) {
				Polyline currentPolyLine = MyPropertiesLib.getInstance().pathes.get(deviceId);
				if (currentPolyLine != null) {
					List<LatLng> points = currentPolyLine.getPoints();
					points.add(loc);
					currentPolyLine.setPoints(points);
				}
			} else {
				PolylineOptions options = new PolylineOptions();
				options.add(loc);
				options.width(7f);
				options.color(color);
				MyPropertiesLib.getInstance().pathes.put(deviceId, mMap.addPolyline(options));
			}
			if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
				TrackPolyline mPathOSMCur;
				if (AppState.getInstance().pathesOSM.containsKey(deviceId))
				{
					mPathOSMCur = AppState.getInstance().pathesOSM.get(deviceId);
					// The points are copied, extended and set back so the polyline takes the new
					// point; invalidate then redraws the map.
					List<GeoPoint> mPointsCur = new ArrayList<>(mPathOSMCur.getActualPoints());
					mPointsCur.add(new GeoPoint(loc.latitude, loc.longitude));
					mPathOSMCur.setPoints(mPointsCur);
					osmMap.invalidate();
				}
				else {
					mPathOSMCur = new TrackPolyline(osmMap);
					mPathOSMCur.addPoint(new GeoPoint(loc.latitude, loc.longitude));
					mPathOSMCur.getOutlinePaint().setStrokeWidth(7);
					mPathOSMCur.getOutlinePaint().setColor(color);
					AppState.getInstance().pathesOSM.put(deviceId, mPathOSMCur);
					osmMap.getOverlays().add(0, mPathOSMCur);
				}
			}
		} catch (Exception err) {
			System.err.println(err.getLocalizedMessage());
		}
	}

	private void FillTrackParameterValues(String title, String snippet) {
		LinearLayout statLayout = findViewById(R.id.gpxStatisticLL);

		if (statLayout == null)
			return;

		// When both values are null, the statistics panel is hidden.
		if (title != null || snippet != null)
		{
			statLayout.setVisibility(View.VISIBLE);
			ImageView iv = findViewById(R.id.startRecTitle);
			boolean vis;
			// The track is treated as the one being recorded when the recording path contains the
			// title. That shows the record icon and hides the seek bar and graph.
			if (MyPropertiesLib.getInstance().gpxFilePath != null && MyPropertiesLib.getInstance().gpxFilePath.contains(title))
			{
				vis = true;
			}
			else
			{
				vis = false;
			}
			if (iv != null)
				iv.setVisibility(vis ? View.VISIBLE : View.GONE);
			if (seekBarTrackLL != null)
			{
				seekBarTrackLL.setVisibility(vis ? View.GONE: View.VISIBLE);
			}
			if (graphContent != null)
			{
				graphContent.setVisibility(vis ? View.GONE: View.VISIBLE);
			}
			TextView tv = findViewById(R.id.statisticTrackTitle);
			// Line breaks are removed so the title fits on one line.
			title = title.replace("\n", "");
			tv.setText(title);

			// Each statistic is found in the snippet by its caption, so these captions must match
			// the ones used when the snippet was built.
			String textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetTimeCaption(appContext));
			tv = findViewById(R.id.statDurTot);
			tv.setText(textValue);

			textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetDistanceCaption(appContext));
			tv = findViewById(R.id.statDistTot);
			tv.setText(textValue);

			textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetDistanceDHCaption(appContext));
			tv = findViewById(R.id.statDistDH);
			tv.setText(textValue);

			textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetSpeedMaxCaption(appContext));
			tv = findViewById(R.id.statSpeedMax);
			tv.setText(textValue);

			textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetSpeedAvCaption(appContext));
			tv = findViewById(R.id.statSpeedAv);
			tv.setText(textValue);

			textValue = Utils.GetParameterValueFromInfoWindow(snippet, Utils.GetAltDiffCaption(appContext));
			tv = findViewById(R.id.statAltDiff);
			tv.setText(textValue);
		} else
			statLayout.setVisibility(View.GONE);
	}

	private int GetNobodyWatchingDelay() {
		// The configured delay applies only when the screen is off, nobody is watching and no GPX
		// recording is active; otherwise the delay is 0.
		if (!MyPropertiesLib.getInstance().isScreenOn && !MyPropertiesLib.getInstance().isSomeoneWatching && MyPropertiesLib.getInstance().gpxFilePath == null)
			return MyPropertiesLib.getInstance().nobodyWatchingLocReqDelaySec;
		else
			return 0;
	}

	private boolean FinishGPXRecord() {
		// The writer is created on demand so a record can be finished even if this activity never
		// started it.
		if (gpxWriter == null)
			gpxWriter = new GPXWriter();
		boolean result = gpxWriter.FinishGPXRecord(trackDescrSV);

		FillTrackParameterValues(null, null);
		// The path is cleared before it is saved to preferences, so the stored state also shows no
		// recording.
		MyPropertiesLib.getInstance().gpxFilePath = null;
		MyPropertiesLib.getInstance().wantUpdateLocListener = true;
		Utils.SaveGpxFilePathToPref(appContext);
		lastGpxTrackPoint = null;
		UpdateRecordBtnState();
		UpdateStatusText();
		gpxWriter.ResetStatPrefs(appContext);
		trackDescrSV = null;
		ClearGPXPath();
		// The files list is refreshed only when finishing reports false.
		if (!result) {
			UpdateGPXFilesList();
		}
		return result;
	}

	private void Exit() {
		// Shared tracks are cleared only when exiting with the button.
		if (exitWithBtn)
			ClearSharedTracksFromMap();
		DoExit();
		// This ends the whole process after DoExit, not only the activity.
		System.exit(0);
	}

	private AdRequest GetAdRequest() {
		if (_consentStatus == ConsentStatus.NON_PERSONALIZED) {
			Bundle extras = new Bundle();
			// With non-personalized consent, the AdMob extra npa=1 asks for non-personalized ads.
			extras.putString("npa", "1");

			return new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();

		} else {
			return new AdRequest.Builder().build();
		}
	}

    /**
     * Builds the main screen, and runs once per activity instance. Each ViewStub replaces itself
     * when inflated, so a second call would get null from findViewById for the stubs and fail on
     * inflate.
     */
    private void GetUIElements() {

        InitializeOSMMap();

        // The sliding panel layouts have to be inflated before the lookups below, because
        // findViewById only finds views from a stub's layout after it has been inflated.
        ViewStub stub1 = findViewById(R.id.layoutStub1);
        stub1.setLayoutResource(R.layout.sliding_panel2);
        stub1.inflate();

        ViewStub stub2 = findViewById(R.id.layoutStub2);
        stub2.setLayoutResource(R.layout.sliding_panel);
        stub2.inflate();

        // GUI elements
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);

        View headerLayout = navigationView.getHeaderView(0);
        statusTextViewCap = headerLayout.findViewById(R.id.statusTextViewCap);
        startStopRec = findViewById(R.id.startRec);
        clearGPX = findViewById(R.id.clearTracks);
        // The clear-tracks button starts disabled until track data is present.
        SetClearGPXEnableState(false);

        removeAds = navigationView.getMenu().findItem(R.id.removeAds);
        // Shown only while msm is set, and never on TV.
        removeAds.setVisible(AppState.getInstance().msm && !MyPropertiesLib.getInstance().isTV);

        navigationView.getMenu().findItem(R.id.user_manual).setVisible(!MyPropertiesLib.getInstance().isTV);
        navigationView.getMenu().findItem(R.id.autoRotate_switch).setVisible(!MyPropertiesLib.getInstance().isTV);

        clearKMZ = navigationView.getMenu().findItem(R.id.clearKMZ);
        // Enabled when either overlay list (the Google map one or the OSM one) holds at least one
        // entry.
        clearKMZ.setEnabled(!AppState.getInstance().KMZOverlays.isEmpty() || !AppState.getInstance().KMZOverlaysOSM.isEmpty());

        kmzGroup = navigationView.getMenu().findItem(R.id.kmz);
        // The KMZ group shows on Android versions below R (Android 11), or when
        // requestPermissionStorage is set, and never on TV.
        kmzGroup.setVisible((Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                AppState.getInstance().requestPermissionStorage) && !MyPropertiesLib.getInstance().isTV);

        statusTextView = findViewById(R.id.statusTextView);
        groupTextView = findViewById(R.id.groupTextView);
        // This view may be absent from the inflated layout. OR-ing the flag keeps the existing
        // paint flags and adds the underline.
        if (groupTextView != null) {
            groupTextView.setPaintFlags(groupTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        groupTextViewTitle = findViewById(R.id.groupTextViewTitle);
        publicGroupIcon = findViewById(R.id.publicGroupIcon);

        speedTextView = findViewById(R.id.speedTextView);
        satellitesTextView = findViewById(R.id.satellitesTextView);
        speedTextViewUnits = findViewById(R.id.speedTextViewUnits);
        speedDisplayLayout = findViewById(R.id.speedDisplayLayout);
        // On TV the speed overlay is hidden and remote-friendly controls are shown instead. The
        // zoom control appears only for the OSM map, and each control is optional in the layout.
        if (MyPropertiesLib.getInstance().isTV) {
            speedDisplayLayout.setVisibility(View.GONE);
            LinearLayout layout = findViewById(R.id.tvMapMoveCtrl);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
            layout = findViewById(R.id.tvOSMZoomCtrl);
            if (layout != null && MyPropertiesLib.getInstance().IsOSM()) {
                layout.setVisibility(View.VISIBLE);
            }
            layout = findViewById(R.id.tvMarkerSelCtrl);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }

        beaconImageView = findViewById(R.id.beaconImageView);
        recordImageView = findViewById(R.id.recordImageView);
        myLocationButton = findViewById(R.id.myLocationButton);
        mapTypeButton = findViewById(R.id.mapTypeButton);
        autozoomButton = findViewById(R.id.autozoomButton);

        newTagBtn = findViewById(R.id.newTagBtn);
        applyTagBtn = findViewById(R.id.applyTagBtn);
        editTagBtn = findViewById(R.id.editTagBtn);
        removeTagBtn = findViewById(R.id.removeTagBtn);

        shareTagSwitch = findViewById(R.id.shareTagSwitch);
        dragView = findViewById(R.id.dragView);
        // Made invisible rather than GONE, so it still keeps its space in the layout.
        if (MyPropertiesLib.getInstance().isTV) {
            dragView.setVisibility(View.INVISIBLE);
        }

        shareTagSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onShareTagCheckedChanged(compoundButton, isChecked));

        shareTrackSwitch = findViewById(R.id.shareTrackSwitch);
        if (shareTrackSwitch != null)
            shareTrackSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onShareTrackCheckedChanged(compoundButton, isChecked));

        // Runs after the share-tag listener is attached, so the buttons reflect the initial state.
        UpdateTagButtonsState();

        seekBarTrack = findViewById(R.id.seekBarTrack);
        seekBarTrackLL = findViewById(R.id.seekBarTrackLL);
        graph = findViewById(R.id.graph);
        graphContent = findViewById(R.id.graphContent);
        SetGraphProps();

        // Passing null puts the seek bar, track values and graphs into their empty state before
        // any track is selected.
        SetSeekBarTrackData(null);
        FillTrackParameterValues(null, null);

        ClearGraphs();
        UpdateShareTrackButtonState();

        sliding_layout = findViewById(R.id.sliding_layout);

        ListView tracksList = findViewById(R.id.tracks_listview);
        TextView tracksListTitle = findViewById(R.id.listTitle);
        // Creates the shared track list on first use, so the adapter never receives null.
        if (AppState.getInstance().tracksList == null) {
            AppState.getInstance().tracksList = new ArrayList<>();
        }
        tracksAdapter = new TrackListAdapter(AppState.getInstance().tracksList, this, tracksList, tracksListTitle);
        tracksList.setAdapter(tracksAdapter);

        ListView pointsList = findViewById(R.id.points_listview);
        // The points list starts empty. Points are filled in later.
        pointsAdapter = new PointListAdapter(new ArrayList<>(), this, pointsList);
        pointsList.setAdapter(pointsAdapter);

        acv = findViewById(R.id.outOfScreenMarkersView);
    }

    static boolean isMakeBeep(MapsActivity activity) {
        return activity.makeBeep;
    }

    static void triggerLocUpdateDelayed(MapsActivity activity) {
        activity.RequestLocUpdateDelayed();
    }

    private void HideNotificationBeacon() {
        NotificationManager MyNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This must match the ID used when the beacon notification was posted. It is kept distinct
        // from NOTIFICATION_RECORD_ID, so each notification can be cancelled on its own.
        MyNotificationManager.cancel(NOTIFICATION_BEACON_ID);
    }

    private void HideNotificationRecord() {
        // Failures are only logged, so hiding the notification never interrupts the caller.
        try {
            NotificationManager MyNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            MyNotificationManager.cancel(NOTIFICATION_RECORD_ID);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    public static void dispatchGpxFilesListUpdated(MapsActivity activity, String status) {
        activity.onGpxFilesListRefreshed(status);
    }

    static ImageButton getMapTypeButton(MapsActivity activity) {
        return activity.mapTypeButton;
    }

    static void triggerLocationUpdate(MapsActivity activity) {
        activity.RequestLocationUpdate();
    }

    private void InitMMV() {
        // Ads load only while msm is set, and never on TV.
        if (AppState.getInstance().msm && !MyPropertiesLib.getInstance().isTV) {
            // Initialize the Mobile Ads SDK.
            // google ads
            try {
                // The Mobile Ads SDK is initialized before any banner is requested. If the layout
                // has no mmv container, no banner is created.
                MobileAds.initialize(this.getApplicationContext());
                mmv = findViewById(R.id.mmv);
                if (mmv != null) {
                    CreateTappx();
                    ShowAdmob();
                }
            } catch (Exception e)
            {
                // Ad setup errors are logged and swallowed, so the map still starts without ads.
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void InitMMV_IS() {
        if (MyPropertiesLib.getInstance().isTV) {
            return;
        }

        if (AppState.getInstance().msm) {
            try {
                // AdMob is tried first. Tappx is the fallback only when AdMob fails and showTappx
                // is set.
                InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                AppState.getInstance().mInterstitialAd = null;
                                if (AppState.getInstance().showTappx) {
                                    // call Tappx too
                                    AppState.getInstance().tappxInterstitial = new TappxInterstitial(activity, "YOUR_TAPPX_APP_KEY");
                                    // Auto-show is off, so the ad is only loaded here and shown
                                    // later on request.
                                    AppState.getInstance().tappxInterstitial.setAutoShowWhenReady(false);

                                    TappxInterstitialListener listener = new TappxInterstitialListener() {
                                        @Override
                                        public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
                                            AppState.getInstance().tappxInterstitial = null;
                                            // After a Tappx failure, a new attempt is posted on
                                            // the anchor view 30000 ms (30 s) later. No ad is held
                                            // in the meantime.
                                            getAnchorView(MapsActivity.this).postDelayed(() -> retryInterstitialAd(MapsActivity.this), 30000);
                                        }

                                        @Override
                                        public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {

                                        }

                                        @Override
                                        public void onInterstitialShown(TappxInterstitial tappxInterstitial) {

                                        }
                                    };

                                    AppState.getInstance().tappxInterstitial.setListener(listener);
                                    AppState.getInstance().tappxInterstitial.loadAd();
                                }
                            }

                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // The interstitialAd reference will be null until
                                // an ad is loaded.
                                AppState.getInstance().mInterstitialAd = interstitialAd;
                                // Once AdMob succeeds, any Tappx fallback is dropped, so only one
                                // interstitial source is kept.
                                AppState.getInstance().tappxInterstitial = null;
                            }
                        });

                // Gives a value from 1 to 3 (nextInt(3) returns 0–2). It is set as soon as loading
                // is requested, not when an ad arrives.
                showIntAddIn = random.nextInt(3) + 1;
            } catch (Exception e)
            {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void InitMMV_Rewarded() {
        if (!MyPropertiesLib.getInstance().isTV) {
            // Needs both msm and showRewardedAd. Unlike the interstitial, the Tappx fallback here
            // does not depend on showTappx.
            if (AppState.getInstance().msm && AppState.getInstance().showRewardedAd) {
                try {
                    RewardedAd.load(this, "YOUR_ADMOB_REWARDED_UNIT_ID", new AdRequest.Builder().build(),
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    AppState.getInstance().mRewardedAd = null;
                                    AppState.getInstance().mRewardedTappx = new TappxRewardedVideo(activity, "YOUR_TAPPX_APP_KEY");
                                    AppState.getInstance().mRewardedTappx.setAutoShowWhenReady(false);

                                    TappxRewardedVideoListener listener = new TappxRewardedVideoListener() {
                                        @Override
                                        public void onRewardedVideoCompleted(TappxRewardedVideo tappxRewardedVideo) {
                                            // give reward
                                            LogEvent(REWARDED_AD, "tappx", "got");
                                            // Completing the video grants premium from the current
                                            // time and clears msm, then invokeSetMsmFr applies the
                                            // change to the activity.
                                            AppState.getInstance().rewardedPremium = true;
                                            AppState.getInstance().reawardedPremiumTimeStart = System.currentTimeMillis();
                                            AppState.getInstance().msm = false;

                                            SetMsmFr();
                                        }

                                        @Override
                                        public void onRewardedVideoLoaded(TappxRewardedVideo tappxRewardedVideo) {
                                            // ad received
                                        }

                                        @Override
                                        public void onRewardedVideoLoadFailed(TappxRewardedVideo tappxRewardedVideo, TappxAdError tappxAdError) {
                                            // no ad received - retry
                                            AppState.getInstance().mRewardedTappx = null;
                                            // On a Tappx failure, callInitMMVRewarded is posted
                                            // 30000 ms (30 s) later, and no rewarded ad is held
                                            // meanwhile.
                                            getAnchorView(MapsActivity.this).postDelayed(() -> callInitMMVRewarded(MapsActivity.this), 30000);
                                        }

                                        @Override
                                        public void onRewardedVideoStart(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoClosed(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoClicked(TappxRewardedVideo tappxRewardedVideo) {

                                        }

                                        @Override
                                        public void onRewardedVideoPlaybackFailed(TappxRewardedVideo tappxRewardedVideo) {

                                        }
                                    };

                                    AppState.getInstance().mRewardedTappx.setListener(listener);
                                    AppState.getInstance().mRewardedTappx.loadAd();
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                    // The rewarded reference will be null until
                                    // an ad is loaded.
                                    AppState.getInstance().mRewardedAd = rewardedAd;
                                    // Keeps only one rewarded source: a loaded AdMob ad replaces
                                    // any Tappx fallback.
                                    AppState.getInstance().mRewardedTappx = null;
                                }
                            });
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Must run after GetUIElements, because it uses sliding_layout, which is assigned there.
     */
    private void InitTabs() {
        tabHost = findViewById(R.id.tabHost);
        // A TabHost found by ID has to be set up before tabs are added to it.
        tabHost.setup();

        setNewTab(tabHost, "tab1", R.string.trackData, R.id.tab1);
        setNewTab(tabHost, "tab2", R.string.points, R.id.tab2);

        // Only the first tab gets the white background at start.
        tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.WHITE);
        tabHost.setOnTabChangedListener(tabId -> onTabChanged(tabId));

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Each tab header gets the same touch handler. The loop covers every child, so adding
            // more tabs needs no change here.
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener((view, motionEvent) -> onTabTouch(view, motionEvent));
        }


        // Listener for sliding panel
        sliding_layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
                // The slide offset runs from 0 when collapsed to 1 when expanded, so these
                // controls fade out as the panel opens. For example, 0.25 gives alpha 0.75.
                getMapTypeButton(MapsActivity.this).setAlpha(1 - slideOffset);
                autozoomButton.setAlpha(1 - slideOffset);
                getDragView(MapsActivity.this).setAlpha(1 - slideOffset);
                getAnchorView(MapsActivity.this).setAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // The map type button is removed only when the panel is fully expanded. Every
                // other state shows it again.
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    getMapTypeButton(MapsActivity.this).setVisibility(View.GONE);
                } else {
                    getMapTypeButton(MapsActivity.this).setVisibility(View.VISIBLE);
                }

                // Saved to AppState so the panel state can be restored when the activity is
                // rebuilt.
                AppState.getInstance().panelState = getSlidingLayout(MapsActivity.this).getPanelState();
            }
        });

        // Restores the last selected tab kept in AppState.
        tabHost.setCurrentTab(AppState.getInstance().slidingPanelCurrentTab);

        // Reapplies the saved panel state after the slide listener is attached.
        sliding_layout.setPanelState(AppState.getInstance().panelState);
    }

    /**
     * Builds the whole screen and rebinds all listeners. It may run more than once, so every
     * registration below is removed or replaced before it is added again. The initialization flag
     * stays true until the setup steps finish.
     */
    private void Initialize() {

        int heightPercent;
        initialization = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayDensity = displayMetrics.density;
        // Icon size is scaled so that density 2.625 gives 128 px. For example, density 2.0 gives
        // round(97.52) = 98 px and density 3.0 gives 146 px.
        iconSize = (int) Math.round(128 * displayDensity / 2.625);


        setContentView(R.layout.activity_maps);

        GetUIElements();
        InitTabs();

        if (myLocationButton != null) myLocationButton.setVisibility(View.GONE);


        setUpNavigationDrawerView();



        // Both links start as disconnected until a listener reports otherwise, so the first status
        // text never shows a stale state.
        isNetConnected = false;
        isGPSConnected = false;
        UpdateStatusText();


        CurrentDeviceID = Utils.getCurrentDeviceID(this, false);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Firebase Real-time Database reference
        groupMessageFirebaseRef = FirebaseDatabase.getInstance()
                .getReference("groupactivemessages");

        // listen to the network connection status
        Query connectedRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://tracker-database.example/.info/connected");

        // The listener object is created only once. On later runs the same instance is reused,
        // which lets the remove call below find it.
        if (valueEventListener == null)
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot.getValue(Boolean.class)) {
                        setNetConnected(MapsActivity.this, true);

                        if (MyPropertiesLib.getInstance().isBeaconOn) {
                            if (getLastLocationValue(MapsActivity.this) != null)
                                SaveLocationToFirebase(
                                        getLastLocationValue(MapsActivity.this).getLa(),
                                        getLastLocationValue(MapsActivity.this).getLn(),
                                        getLastLocationValue(MapsActivity.this).getS(),
                                        getLastLocationValue(MapsActivity.this).getR(),
                                        getLastLocationValue(MapsActivity.this).getT(),
                                        getLastLocationValue(MapsActivity.this).getA(),
                                        getLastLocationValue(MapsActivity.this).getE(),
                                        getLastLocationValue(MapsActivity.this).getB(),
                                        false);

                        }

                        ReadAllPositions();

                        UpdateStatusText();
                        refreshTagButtonsState(MapsActivity.this);
                        System.out.println("connected");
                    } else {
                        setNetConnected(MapsActivity.this, false);
                        UpdateStatusText();
                        refreshTagButtonsState(MapsActivity.this);
                        System.out.println("not connected");
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    System.err.println("Listener was cancelled");
                }
            };
        // Removing before adding keeps one registration after repeated Initialize calls. Without
        // it, each connection change would be handled several times.
        connectedRef.removeEventListener(valueEventListener);
        connectedRef.addValueEventListener(valueEventListener);


        if (onlychildEventListener == null) {
            onlychildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot,
                                         String previousChildKey) {
                    // Additions are ignored while a full read of all positions is running, because
                    // that read places the markers itself.
                    if (!MyPropertiesLib.getInstance().readingAllPositions) {
                        try {
                            String keyID = dataSnapshot.getKey();

                            if (!CurrentDeviceID.equalsIgnoreCase(keyID)) {
                                long currentUTCTimeMillis = Utils.GetCurrentUTCTime();
                                LocationDBValue value = Utils.GetDBValueFromSnapshot(dataSnapshot);
                                if (value != null) {
                                    long timeDiff = currentUTCTimeMillis - value.getT();
                                    // A timestamp ahead of the local clock is clamped to age 0, so
                                    // the entry is still shown.
                                    if (timeDiff < 0) timeDiff = 0;

                                    // toMinutes truncates. For example, an age of 59,999 ms counts
                                    // as 0 minutes, so it passes whenever the limit is at least 1.
                                    if (TimeUnit.MILLISECONDS.toMinutes(timeDiff) < minutesToShow) {
                                        // New entries are placed with tracking and beep both off.
                                        // Only later changes honour those settings.
                                        forwardShowFriend(MapsActivity.this, keyID, value.getN(), value.getLa(), value.getLn(), value.getS(), value.getR(), value.getT(), value.getA(), value.getE(), value.getB(), value.getC(), currentUTCTimeMillis, false, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot,
                                           String previousChildKey) {
                    try {
                        String keyID = dataSnapshot.getKey();

                        if (!CurrentDeviceID.equalsIgnoreCase(keyID)) {
                            long currentUTCTimeMillis = Utils.GetCurrentUTCTime();

                            LocationDBValue value = Utils.GetDBValueFromSnapshot(dataSnapshot);
                            if (value != null)
                                forwardShowFriend(MapsActivity.this, keyID, value.getN(), value.getLa(), value.getLn(), value.getS(), value.getR(), value.getT(), value.getA(), value.getE(), value.getB(), value.getC(), currentUTCTimeMillis, animateIcon, isMakeBeep(MapsActivity.this));
                        }
                    } catch (Exception e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (!MyPropertiesLib.getInstance().readingAllPositions) {
                        try {
                            String keyID = dataSnapshot.getKey();
                            // Keys of 35 characters or fewer are ignored here.
                            if (keyID != null && keyID.length() > 35) {
                                if (otherTagsMap.containsKey(keyID)) {
                                    // This must be read before the marker is removed. It decides
                                    // whether the line between the two selected markers has to be
                                    // cleared.
                                    boolean lineMarkerRemoved = ((marker1 != null && marker1.getTag() != null && marker1.getTag().toString().equals(keyID)) || (marker2 != null && marker2.getTag() != null && marker2.getTag().toString().equals(keyID)));

                                    otherTagsMap.get(keyID).remove();
                                    // The entry is dropped through the iterator, so the map is
                                    // never modified outside its own iteration.
                                    for (Iterator<Map.Entry<String, Marker>> iterator = otherTagsMap.entrySet().iterator(); iterator.hasNext(); ) {
                                        Map.Entry<String, Marker> next = iterator.next();
                                        if (next.getKey().equals(keyID)) {
                                            iterator.remove();
                                        }
                                    }


                                    if (lineMarkerRemoved) ClearLineBetweenMarkers();
                                    pointsAdapter.removePoint(keyID);
                                }
                                // The shared-tag list is updated even when no marker existed for
                                // this key.
                                if (getSheredTagIds(MapsActivity.this).contains(keyID)) {
                                    getSheredTagIds(MapsActivity.this).remove(keyID);
                                    pointsAdapter.setShared(keyID, false);
                                }
                                refreshTagButtonsState(MapsActivity.this);
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot,
                                         String previousChildKey) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }
        UpdateValueEventListenerViewers();

        // Remove previously registered location and GPS status listeners
        if (AppState.getInstance().locationManager != null) {
            if (AppState.getInstance().locationListener != null)
                AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
            if (AppState.getInstance().gpsListener != null)
                AppState.getInstance().locationManager.removeGpsStatusListener(AppState.getInstance().gpsListener);
            // The GnssStatus callback API exists only from API 24. Older devices use the GpsStatus
            // listener instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mGnssStatusCallback != null)
                    AppState.getInstance().locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            }
        }
        AppState.getInstance().locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // TV builds register no satellite status listener.
        if (!MyPropertiesLib.getInstance().isTV) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                mGnssStatusCallback = new GnssStatus.Callback() {

                    @Override
                    public void onFirstFix(int ttffMillis) {
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Example: a request delay of 10 s plus a nobody-watching delay of 20 s
                        // gives 30,000 ms. GPS is then marked disconnected once the last own
                        // update is more than 35,000 ms old.
                        long internetDelay = 1000L * (getRequestLocationDelaySec(MapsActivity.this) + GetNobodyWatchingDelay());
                        long timeDiff = Utils.GetCurrentUTCTime() - getLastSelfTimeUpd(MapsActivity.this);
                        if (timeDiff > internetDelay + 5000) {
                            setGPSConnected(MapsActivity.this, false);
                        }
                        // Counts are reset first, so an exception in the loop leaves this
                        // callback's partial counts rather than the previous ones.
                        satellitesInFix = 0;
                        satellites = 0;
                        try {
                            satellites = status.getSatelliteCount();
                            for (int i = 0; i < getSatellites(MapsActivity.this); i++) {
                                if (status.usedInFix(i))
                                    satellitesInFix = getSatellitesInFix(MapsActivity.this) + 1;
                            }
                        } catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                        // Shown as used/total, for example "7/12".
                        getSatellitesTextView(MapsActivity.this).setText(getSatellitesInFix(MapsActivity.this) + "/" + getSatellites(MapsActivity.this));

                        UpdateStatusText();
                    }


                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onStopped() {
                    }
                };

                // Without fine location permission no callback is registered, and satellite counts
                // are not updated.
                if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    AppState.getInstance().locationManager.registerGnssStatusCallback(mGnssStatusCallback, null);
                }
            } else {
                AppState.getInstance().gpsListener = this::onGpsStatusChanged;

                if (PermissionUtils.CheckGPSFinePermission(this)) {
                    // older devices.
                    AppState.getInstance().locationManager.addGpsStatusListener(AppState.getInstance().gpsListener);
                }
            }
        }

        AppState.getInstance().locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // The stored time comes from Utils.GetLocationTime, not from the Location object.
                long timeUTCToInsert = Utils.GetLocationTime();
                int bearing = Utils.GetBearing(location);

                float accuracyMetersPerSec = 0;
                // Speed accuracy exists only from API 26. Older devices send 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    accuracyMetersPerSec = location.getSpeedAccuracyMetersPerSecond();
                }
                // Altitude is truncated to whole metres by the int cast.
                forwardHandleNewLocation(MapsActivity.this, location.getLatitude(), location.getLongitude(), location.getSpeed(), bearing, timeUTCToInsert, location.getAccuracy(), (int) location.getAltitude(), animateIcon, location.getProvider(), accuracyMetersPerSec);
            }

            public void onProviderDisabled(String provider) {
                // Only the GPS provider affects the connection state. Other providers being
                // disabled are ignored.
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    setGPSConnected(MapsActivity.this, false);
                    RequestLocUpdateDelayed();

                    UpdateStatusText();
                }
            }

            public void onProviderEnabled(String provider) {
                // Trigger an update
                triggerLocationUpdate(MapsActivity.this);
            }

            // Only GPS provider status changes update the state and schedule a new request.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // we want only GPS providing positions
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        setGPSConnected(MapsActivity.this, false);
                    }

                    UpdateStatusText();

                    // Trigger an update
                    RequestLocUpdateDelayed();
                }
            }
        };

        RequestLocationUpdate();

        // Preference change listener
        SettingsActivity.sBindPreferenceSummaryToValueListener = (preference, value) -> {
            return MapsActivity.this.onPreferenceChange(preference, value);
        };

        Utils.UpdateGpxFilePathFromPref(appContext);

        // check the record button
        UpdateRecordBtnState();

        // This must be set before LogTvFirstLaunch and before the groupid_text default below
        // uses it.
        defaultGroup = PUBLIC_GROUP;

        LogTvFirstLaunch();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Each stored preference is replayed through the same update path used for live changes.
        // Keys that were never saved fall back to the defaults given here.
        UpdateBooleanSettings("beacon_switch", preferences.getBoolean("beacon_switch", false));
        UpdateBooleanSettings("path_switch", preferences.getBoolean("path_switch", false));
        UpdateStringSettings("example_text", preferences.getString("example_text", getString(R.string.pref_default_display_name)));
        UpdateStringSettings("groupid_text", preferences.getString("groupid_text", defaultGroup));
        UpdateStringSettings("update_gps_delay", preferences.getString("update_gps_delay", "0"));
        UpdateStringSettings("map_base", preferences.getString("map_base", MyPropertiesLib.getInstance().default_map_base));
        UpdateStringSettings("map_type", preferences.getString("map_type", MyPropertiesLib.getInstance().default_map_type));
        UpdateBooleanSettings("autoZoom_switch", preferences.getBoolean("autoZoom_switch", MyPropertiesLib.getInstance().default_autozoom));
        UpdateBooleanSettings("autoRotate_switch", preferences.getBoolean("autoRotate_switch", false));
        UpdateBooleanSettings("animation_switch", preferences.getBoolean("animation_switch", true));
        UpdateBooleanSettings("beep_switch", preferences.getBoolean("beep_switch", true));
        UpdateStringSettings("meas_units", preferences.getString("meas_units", MyPropertiesLib.getInstance().default_meas_units));

        // From API 30, a saved gpx folder is used only when storage permission was requested.
        // Otherwise the folder is always storagePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (AppState.getInstance().requestPermissionStorage) {
                UpdateStringSettings("gpx_folder", preferences.getString("gpx_folder", storagePath));
            } else {
                gpxFolder = storagePath;
            }
        } else {
            UpdateStringSettings("gpx_folder", preferences.getString("gpx_folder", storagePath));
        }

        UpdateBooleanSettings("autostart_switch", preferences.getBoolean("autostart_switch", false));
        UpdateBooleanSettings("keepscron_switch", preferences.getBoolean("keepscron_switch", true));
        UpdateStringSettings("icon_text_color", preferences.getString("icon_text_color", "0"));
        UpdateStringSettings("marker_type", preferences.getString("marker_type", MyPropertiesLib.getInstance().default_marker_type));
        UpdateStringSettings("icon_color", preferences.getString("icon_color", "0"));

        UpdateStringSettings("hours_to_show", preferences.getString("hours_to_show", "12"));
        UpdateBooleanSettings("followSelected_switch", preferences.getBoolean("followSelected_switch", MyPropertiesLib.getInstance().isTV));
        UpdateStringSettings("rel_acc", preferences.getString("rel_acc", "35"));
        UpdateStringSettings("markers_text_color", preferences.getString("markers_text_color", MyPropertiesLib.getInstance().default_markers_text_color));


        UpdateStatusText();

        // One-time prompts. The flag is cleared below, so they do not repeat on later Initialize
        // calls while the flag stays false.
        if (MyPropertiesLib.getInstance().FirstInitialization) {
            CheckLocationSettings();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                RequestPermissionsStorage(this, MY_ACCESS_STORAGE_MANAGE);
            }

            if (!IsMobileDataEnabled()) {
                ShowMobileDataSettings();
            }


            // Each prompt has its own try, so one failure only shows a toast and does not skip the
            // remaining prompts.
            try {
                ShowPowerSaveSettings();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            try {
                ShowBatteryOptimizationSettings();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }


            try {
                if (!IsAgreementAccepted()) {
                    // Cleared before the agreement is shown, so settings changes made from it are
                    // not ignored.
                    ignoreSettingUpdate = false;
                    ShowAgreement();
                }
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            try {
                LoadConsentForm();
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }

            // Check Public Group
            if (!inBackground && Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID))
                FlashGroupNameText();

        }

        inBackground = false;
        MyPropertiesLib.getInstance().FirstInitialization = false;

        UpdateDBReference();


        try {
            // 100 is the maximum ToneGenerator volume. The previous generator is released first; if
            // construction fails, toneGen keeps the released one.
            if (toneGen != null) toneGen.release();
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }

        UpdateSensorManager();

        try {
            QueryPurchases();
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }

        // Notify App Rater
        NotifyAppRaterAndUpdateConsent();

        UpdateStatusTextCap();

        initialization = false;

        // Any selection from an earlier run is dropped, so no line is drawn to markers of a
        // previous map.
        marker1 = null;
        marker2 = null;
        marker1OSM = null;
        marker2OSM = null;

        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // Portrait uses 80% of the screen height for the panel. Landscape uses 65% and anchors the
        // panel at 40%.
        if (widthPixels < heightPixels) {
            heightPercent = 80;

        } else {
            heightPercent = 65;
            sliding_layout.setAnchorPoint(0.4f);
        }
        // The multiplication comes before the division so integer arithmetic keeps precision. For
        // example, 2000 px × 80 / 100 = 1600 px.
        dragView.getLayoutParams().height = heightPixels * heightPercent / 100;
        // A seventh of the panel height is treated as dp and converted to px. For example, 1600 /
        // 7 ≈ 228.6 dp becomes 600 px at density 2.625.
        sliding_layout.setParallaxOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dragView.getLayoutParams().height / 7f, getResources().getDisplayMetrics()));

        inBackground = false;
    }

    private void InitializeOSMMap() {
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue("com.jalravia.enduro");
        osmMap = findViewById(R.id.mapOSM);
        osmMap.setTileSource(TileSourceFactory.MAPNIK);
        // Zoom buttons are always shown except on TV, where they are hidden.
        osmMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        if (MyPropertiesLib.getInstance().isTV) {
            osmMap.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        }
        osmMap.setMultiTouchControls(true);
        osmMap.setMaxZoomLevel(22.0);
        osmMap.setMinZoomLevel(minOSMZoomLevel);
        osmMap.setHasTransientState(true);
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                OSMInfoWindowClosed(null);
                TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // A long press that ends a zoom gesture is ignored
                if (!osmZooming) {
                    AddNewTag(new LatLng(p.getLatitude(), p.getLongitude()), true);
                }
                // The flag is reset after every long press, so only the first long press after a
                // zoom is dropped.
                osmZooming = false;
                return false;
            }
        });
        // The overlay is inserted at index 0, below the overlays added later. Markers and other
        // overlays therefore get taps and long presses first, and this receiver only sees taps on
        // empty map.
        osmMap.getOverlays().add(0, mapEventsOverlay);
        osmMap.setOnTouchListener((view, event) -> onOsmMapTouch(view, event));
        osmMap.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                IGeoPoint mapCenter = osmMap.getMapCenter();
                // While a tag is selected, panning keeps it at the map centre.
                MoveSelectedTag(new LatLng(mapCenter.getLatitude(), mapCenter.getLongitude()));
                DrawOutOfScreenMarkers();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // This flag makes the next long press be ignored, because a pinch can end as a
                // long press.
                osmZooming = true;
                DrawOutOfScreenMarkers();
                return false;
            }
        });
        mCompassOverlay = new NorthCompassOverlay(ctx, new InternalCompassOrientationProvider(ctx), osmMap);
        mCompassOverlay.enableCompass();
        mCompassOverlay.setCompassCenter(32.0f, 80.0f);
        osmMap.getOverlays().add(mCompassOverlay);
        rotationGestureOverlay = new RotationGestureOverlay(osmMap);
        osmMap.getOverlays().add(rotationGestureOverlay);
        osmMap.getController().setZoom(minOSMZoomLevel);
        // Only one of the two maps is visible, chosen by the current provider setting.
        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            osmMap.setVisibility(View.GONE);
            FragmentContainerView mapFragment = findViewById(R.id.map);
            if (mapFragment != null) {
                mapFragment.setVisibility(View.VISIBLE);
            }
        } else {
            osmMap.setVisibility(View.VISIBLE);
            FragmentContainerView mapFragment = findViewById(R.id.map);
            if (mapFragment != null) {
                mapFragment.setVisibility(View.GONE);
            }
        }
    }

    private boolean IsAgreementAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("agreementAccepted", false);
    }

    private boolean IsFirstStart() {
        SharedPreferences sharedPrefs = getSharedPreferences("apprater", MODE_PRIVATE);
        // A launch count of 0 means the first start. If the preferences are null, the start counts
        // as not first.
        if (sharedPrefs != null &&
                sharedPrefs.getLong("launch_count", 0) == 0)
            return true;
        else
            return false;
    }

    private boolean IsGPSInfoDialogShown() {
        // On TV the GPS info dialog counts as already shown, so it is never displayed.
        if(MyPropertiesLib.getInstance().isTV) return true;
        return AppState.getInstance().gpsDataWarningShown || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("gpsdatainfogpx", false);
    }

    private void KillDBReference() {
        // When services are unavailable this returns before KillTimer, so the snippet timer keeps
        // running.
        if (!isServicesAvailable) return;
        try {
            for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().removeEventListener(onlychildEventListener);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        KillTimer();
    }

    private void KillDBReferenceViewers() {
        try {
            for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().removeEventListener(valueEventListenerViewers);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void KillIsAlliveTimer() {
        try {
            if (isAliveTimer != null) {
                isAliveTimer.cancel();
                isAliveTimer.purge();
                // A cancelled Timer cannot be scheduled again, so the field is nulled and a new
                // Timer must be created. A second call then does nothing.
                isAliveTimer = null;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void KillTimer() {
        try {
            if (updateFriendSnippetsTimer != null) {
                updateFriendSnippetsTimer.cancel();
                updateFriendSnippetsTimer.purge();
                updateFriendSnippetsTimer = null;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void SignIn() {
        try {
            // Sign-in only runs when cur is null. The auth instance is created lazily and reused.
            if (MyPropertiesLib.getInstance().currentUser == null) {
                if (mAuth == null) {
                    mAuth = FirebaseAuth.getInstance();
                }
                mAuth.signInWithEmailAndPassword("YOUR_ACCOUNT_EMAIL", "YOUR_ACCOUNT_PASSWORD")
                        .addOnCompleteListener(this, task -> onAuthTokenTask(task));
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void LoadConsentForm() {
        // The consent form is only offered on the first launch, never on TV, and only when the
        // location is in the EEA or unknown.
        if (!IsFirstStart()) return;
        if(MyPropertiesLib.getInstance().isTV)  return;
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            URL privacyUrl = null;
            try {
                privacyUrl = new URL("https://privacy-policy.example");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            consentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            consentForm.show();
                        }

                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // The status is saved before ads start, so those calls see the user's
                            // choice. If the form fails to load or show, this path never starts
                            // them.
                            _consentStatus = consentStatus;
                            InitMMV();
                            InitMMV_IS();
                            InitMMV_Rewarded();
                        }
                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            consentForm.load();
        }
    }

    private void LoadGPXFile(File loadGPXFile) {
        if (!PermissionUtils.CheckStoragePermissionsRead(this)) {
            return;
        }
        // Loads made during initialization are not logged as user events.
        if (!initialization) {
            LogEvent(TRACK, "load");
        }
        // Kept in the field because the task reads the file from there and takes no arguments.
        this.loadGPXFile = loadGPXFile;
        new GpxLoadTask().execute();
    }

    private void LoadKMZfile() {
        // On API 30 and later, unless storage permission was requested, the dialog opens in
        // storagePath rather than gpxFolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppState.getInstance().requestPermissionStorage) {
            gpxFolder = storagePath;
        }
        File folder = new File(gpxFolder);
        // appContext must be an Activity here, or the cast throws.
        FileDialog fileDialog = new FileDialog((Activity) appContext, folder, ".kmz");
        fileDialog.addFileListener(file -> LoadKMZfile(file));
        fileDialog.showDialog();
    }

    private void LoadSharedGPXTracks() {
        // Public groups have no shared tracks, so nothing is listed.
        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
            return;
        }
        try {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            String groupName = Utils.GetFirstGroup();
            StorageReference listRef = storageRef.child("Tracks/" + groupName);
            // Both lists are emptied before the async listing, so its results replace earlier ones
            // rather than add to them.
            AppState.getInstance().sharedTracks.clear();
            MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.clear();
            listRef.listAll()
                    .addOnSuccessListener(listResult -> onGroupFilesListed(groupName, listResult))
                    .addOnFailureListener(e -> onSharedTracksError(e));
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void LoadStarupUri() {
        try {
            if (uriToLoad != null && !uriToLoad.toString().isEmpty()) {
                // URIs with either link prefix are group invitations. Any other URI is treated as
                // a file to open.
                if (!uriToLoad.toString().contains("https://links.app.example")
                        && !uriToLoad.toString().contains("https://share.app.example")) {
                    String path = getFileNameByUri(getApplicationContext(), uriToLoad);
                    if (path != null && !path.isEmpty()) {
                        if (path.endsWith(".kmz") || path.endsWith(".KMZ")) {
                            File file = new File(path);
                            if (statusTextView != null) {
                                // Deferred by one second and only posted if the status view
                                // exists. Without it the file is not opened.
                                statusTextView.postDelayed(() -> onStartupKmzFile(file), 1000L);
                            }
                        }
                        if (path.endsWith(".gpx") || path.endsWith(".GPX")) {
                            loadGPXFile = new File(path);
                            AppState.getInstance().gpxFileToAddToList = new File(path);

                            if (statusTextView != null) {
                                statusTextView.postDelayed(() -> onStartupGpxFile(), 1000L);
                            }
                        }
                    }
                } else {
                    LogEvent(INV, "receive");
                    String groupID = uriToLoad.getQueryParameter("groupid");
                    if (groupID != null && !groupID.isEmpty()) {
                        // The group dialog is only shown when the invitation is for a different
                        // group than the current one.
                        if (!MyPropertiesLib.getInstance().CurrentGroupID.equals(groupID)) {
                            ChangeGroupIDDialog(groupID);
                        }
                    }
                }
                uriToLoad = null;
            } else {
                // With no URI to open, any earlier pending GPX file is dropped.
                loadGPXFile = null;
            }
            // The URI is cleared on every path, so it is handled only once.
            uriToLoad = null;
            if (groupNameToStart != null && !groupNameToStart.isEmpty()) {
                if (!MyPropertiesLib.getInstance().CurrentGroupID.equals(groupNameToStart)) {
                    ChangeGroupIDDialog(groupNameToStart);
                    // groupNameToStart is only cleared when the dialog is shown. When it already
                    // matches the current group it is kept.
                    groupNameToStart = "";
                }
            }
            // Start-up actions run once and their flags are then reset, so a later call does not
            // repeat them.
            if (startStopRecordOnStart) {
                StartStopRecordTrack();
                startStopRecordOnStart = false;
            }
            if (beaconSwitchOnStart) {
                // This toggles the beacon by saving the opposite of its current state.
                SetSettingsBooleanValue("beacon_switch", !MyPropertiesLib.getInstance().isBeaconOn);
                beaconSwitchOnStart = false;
            }
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void MoveCamera(LatLngBounds bounds) {
        MoveCamera(bounds, 0.25f);
    }

    /**
     * Moves the tag selected for editing, on both maps, to the given position.
     */
    private void MoveSelectedTag(LatLng position) {
        if (tagToMove == null && tagToMoveOSM == null) {
            return;
        }
        if (tagToMove != null) {
            tagToMove.setPosition(position);
        }
        if (tagToMoveOSM != null) {
            tagToMoveOSM.setPosition(new GeoPoint(position.latitude, position.longitude));
        }
        // Both connecting lines are redrawn after either marker moves, so they follow the new
        // position.
        UpdateLineBetweenMarkers();
        UpdateLineBetweenMarkersOSM();
    }

    private void NotifyAppRaterAndUpdateConsent() {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.statusTextView);
        }
        if (statusTextView != null) {
            // A delay of 0 still defers the call until the current message has finished, after the
            // activity's current setup.
            statusTextView.postDelayed(() -> onAppRatingDone(), 0L);
        }
    }

    private void QueryPurchases() {
        // Purchases are only queried when msm is set.
        if (!AppState.getInstance().msm) {
            return;
        }
        // The client is built once and reused on later calls. Pending purchases are enabled for
        // one-time products.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only subscriptions are queried, and only when setup succeeds. A disconnect is
                // not retried here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (result, purchases) -> UpdatePurchases(result, purchases));
                }
            }
        });
    }

    private void ReadAllPositions() {
        if (!wantReadAllPositions) return;
        MyPropertiesLib.getInstance().readingAllPositions = true;
        UpdateStatusText();
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Double offset = snapshot.getValue(Double.class);
                // The offset is stored before the current time is read. It is null when the
                // snapshot holds no value.
                MyPropertiesLib.getInstance().timeOffset = offset;
                long estimatedServerTimeMs = Utils.GetCurrentUTCTime();
                // Positions older than minutesToShow are not read
                readAllStartTime = estimatedServerTimeMs - minutesToShow * 60000L;
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    if (entry.getValue() != null) {
                        // At most 200 entries with "t" at or after readAllStartTime are read per
                        // group, and limitToLast keeps the 200 with the highest "t".
                        entry.getValue().orderByChild("t").startAt(readAllStartTime).limitToLast(maxItemsToShow).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // get all the child keys for each node
                                int delayMs = 0; // in milsec
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    try {
                                        String name = ds.getKey();
                                        // The device's own entry is skipped, with the key compared
                                        // case-insensitively.
                                        if (!CurrentDeviceID.equalsIgnoreCase(name)) {
                                            LocationDBValue value = Utils.GetDBValueFromSnapshot(ds);
                                            if (value != null) {
                                                statusTextView.postDelayed(() -> showFriend(
                                                        name,
                                                        value.getN(),
                                                        value.getLa(),
                                                        value.getLn(),
                                                        value.getS(),
                                                        value.getR(),
                                                        value.getT(),
                                                        value.getA(),
                                                        value.getE(),
                                                        value.getB(),
                                                        value.getC(),
                                                        estimatedServerTimeMs,
                                                        false,
                                                        false
                                                ), delayMs);
                                            }
                                        }
                                    } catch (Exception ea) {
                                        System.err.println(ea.getLocalizedMessage());
                                    }
                                    // The counter grows for every child, including skipped and
                                    // failing ones, so the final post below always comes after all
                                    // friend posts.
                                    delayMs++;
                                }
                                // With 3 children the friends run at 0, 1 and 2 ms and this runs
                                // at 3 ms, so readingAllPositions stays true until every friend
                                // has been shown.
                                statusTextView.postDelayed(() -> {
                                    MyPropertiesLib.getInstance().readingAllPositions = false;
                                    DrawOutOfScreenMarkers();
                                    if (MyPropertiesLib.getInstance().isTV && MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                                        osmMap.invalidate();
                                    }
                                }, delayMs);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                System.out.println("The read failed: " + databaseError.getMessage());
                                // The flag is cleared on failure too, so a failed read does not
                                // leave the status stuck in reading mode.
                                MyPropertiesLib.getInstance().readingAllPositions = false;
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
                MyPropertiesLib.getInstance().readingAllPositions = false;
            }
        });

        // Cleared right after the listener is registered, so a second call before any data arrives
        // returns at once.
        wantReadAllPositions = false;
    }

    private void ReadConfig() {
        // For the listed device IDs, msm is cleared before any remote config is read.
        if (AppState.getInstance().msm && (CurrentDeviceID.equalsIgnoreCase("c8a0373f7adf2239") ||
                CurrentDeviceID.equalsIgnoreCase("2cc7f680bae6ff85") ||
                CurrentDeviceID.equalsIgnoreCase("7cb6fb6dddf64e82") ||
                CurrentDeviceID.equalsIgnoreCase("e86b87e0f50d37fd") ||
                CurrentDeviceID.equalsIgnoreCase("d4b2c8fd48904973") ||
                CurrentDeviceID.equalsIgnoreCase("18fd1daf26ce050c") ||
                CurrentDeviceID.equalsIgnoreCase("c354b7acf23c68e6") ||
                CurrentDeviceID.equalsIgnoreCase("b6a692638d4c3524") ||
                CurrentDeviceID.equalsIgnoreCase("5b630d83158324ef") ||
                CurrentDeviceID.equalsIgnoreCase("5b86212fa98272b7")
        )) {
            AppState.getInstance().msm = false;
            SetMsmFr();
        }
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            ConfigUpdateListener updateListener =
                    new ConfigUpdateListener() {
                        @Override
                        public void onUpdate(ConfigUpdate configUpdate) {
                            mFirebaseRemoteConfig
                                    .activate()
                                    .addOnCompleteListener(
                                            task -> {
                                                ReadRemoteConfigParameters(mFirebaseRemoteConfig); // config changed
                                            });
                        }

                        @Override
                        public void onError(FirebaseRemoteConfigException error) {
                        }
                    };
            mFirebaseRemoteConfig.addOnConfigUpdateListener(updateListener);

            long cacheExpiration = 0;

            FirebaseRemoteConfigSettings mFirebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpiration).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(mFirebaseRemoteConfigSettings);

            // An activity-scoped complete listener runs on success and on failure alike, so
            // parameters are read with whatever values the remote config already holds when the
            // fetch fails.
            mFirebaseRemoteConfig
                    .fetchAndActivate()
                    .addOnCompleteListener(this, task -> ReadRemoteConfigParameters(mFirebaseRemoteConfig))
                    .addOnFailureListener(this, e -> {
                    })
                    .addOnCanceledListener(this, () -> {
                    });
        } catch (Exception e) {
        }
    }

    private void ReadRemoteConfigParameters(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        // The flag makes this method run once per AppState: once it is set, every later call
        // returns at once, including calls made after a live config update.
        if (AppState.getInstance().configParametersReadComplete) return;
        try {
            if (AppState.getInstance().msm) {
                //noinspection SpellCheckingInspection
                String msmVers = mFirebaseRemoteConfig.getString("msm_free");
                if (!msmVers.isEmpty()) {
                    // The list must be separated by a comma and one space: "a, b" gives two IDs,
                    // but "a,b" gives one that never matches. Matching ignores case.
                    String[] msmversArr = msmVers.split(", ");
                    for (String msmVer : msmversArr) {
                        //noinspection SpellCheckingInspection
                        if (msmVer.equalsIgnoreCase(CurrentDeviceID)) {
                            AppState.getInstance().msm = false;
                            SetMsmFr();
                            break;
                        }
                    }
                }
            }
            // Each key group has its own try, so a bad value skips only that group and the rest
            // are still applied.
            try {
                long sharedTracksLimit = mFirebaseRemoteConfig.getLong("shared_tracks_limit");
                // Only positive values replace the current limits; zero or negative remote values
                // keep the existing ones.
                if (sharedTracksLimit > 0) AppState.getInstance().maxTracksToUpload = sharedTracksLimit;
                long daysUntillPromptRate = mFirebaseRemoteConfig.getLong("days_untill_prompt_rate");
                if (daysUntillPromptRate > 0) AppState.getInstance().daysUntillPromptRate = daysUntillPromptRate;
                long lunchUntillPromptRate = mFirebaseRemoteConfig.getLong("launch_untill_prompt_rate");
                if (lunchUntillPromptRate > 0) AppState.getInstance().lunchUntillPromptRate = lunchUntillPromptRate;
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                long tracksHoursTodelete = mFirebaseRemoteConfig.getLong("tracks_to_delete_hours");
                if (tracksHoursTodelete > 0) AppState.getInstance().tracksHoursTodelete = tracksHoursTodelete;
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().showRewardedAd = mFirebaseRemoteConfig.getBoolean("show_rewarded_ad");
                AppState.getInstance().showTappx = mFirebaseRemoteConfig.getBoolean("show_tappx");
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().defaultSubscriptionPrice = mFirebaseRemoteConfig.getString("default_subscription_price");
                // Remote defaults are applied only while settingsWasOpen is false. Empty strings
                // leave each current default unchanged.
                if (!settingsWasOpen) {
                    String default_map_base = mFirebaseRemoteConfig.getString("default_map_base");
                    if (!default_map_base.isEmpty()) MyPropertiesLib.getInstance().default_map_base = default_map_base;
                    String default_map_type = mFirebaseRemoteConfig.getString("default_map_type");
                    if (!default_map_type.isEmpty()) MyPropertiesLib.getInstance().default_map_type = default_map_type;
                    String default_meas_units = mFirebaseRemoteConfig.getString("default_meas_units");
                    if (!default_meas_units.isEmpty()) MyPropertiesLib.getInstance().default_meas_units = default_meas_units;
                    String default_markers_text_color = mFirebaseRemoteConfig.getString("default_markers_text_color");
                    if (!default_markers_text_color.isEmpty()) MyPropertiesLib.getInstance().default_markers_text_color = default_markers_text_color;
                    String default_marker_type = mFirebaseRemoteConfig.getString("default_marker_type");
                    if (!default_marker_type.isEmpty()) MyPropertiesLib.getInstance().default_marker_type = default_marker_type;

                    // The boolean is always copied, unlike the strings above, which are skipped
                    // when empty.
                    MyPropertiesLib.getInstance().default_autozoom = mFirebaseRemoteConfig.getBoolean("default_autozoom");
                    CheckAndWriteDefaultSettings();
                }
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().showSpeedVector = mFirebaseRemoteConfig.getBoolean("show_speed_vector");
                AppState.getInstance().showAlitude = mFirebaseRemoteConfig.getBoolean("show_altitude");
                AppState.getInstance().showSpeedVectorForAero = mFirebaseRemoteConfig.getBoolean("show_speed_vector_for_aero");
                AppState.getInstance().sharedTracksAvailable = mFirebaseRemoteConfig.getBoolean("shared_tracks_available");
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                long nobodyWatchingLocReqDelaySec = mFirebaseRemoteConfig.getLong("nobody_watching_loc_req_delay_sec");
                // Unlike the limits above, zero is accepted here. A value outside int range wraps
                // when cast.
                if (nobodyWatchingLocReqDelaySec >= 0)
                    MyPropertiesLib.getInstance().nobodyWatchingLocReqDelaySec = (int)nobodyWatchingLocReqDelaySec;
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
            try {
                AppState.getInstance().readPublicGroups = mFirebaseRemoteConfig.getBoolean("read_public_groups");
                AppState.getInstance().readPublicGroupsRequest = mFirebaseRemoteConfig.getBoolean("read_public_groups_req");
                List<String> groupNames = new ArrayList<>();
                // groupNames stays empty when public groups are off or the JSON fails to parse,
                // and the list check still runs with it. A parse exception leaves
                // publicGroupsFromRemoteConfig at its previous value.
                if (AppState.getInstance().readPublicGroups) {
                    String pablicGroups = mFirebaseRemoteConfig.getString("public_groups");
                    try {
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        // Define the type for a list of PublicGroupItem objects.
                        Type listType = new TypeToken<List<PublicGroupItem>>() {
                        }.getType();
                        // Convert the JSON array string into a Java List object.
                        AppState.getInstance().publicGroupsFromRemoteConfig = gson.fromJson(pablicGroups, listType);
                        // The parsed list may be null, for example when the config string is
                        // empty.
                        if (AppState.getInstance().publicGroupsFromRemoteConfig != null) {
                            for (PublicGroupItem pgi : AppState.getInstance().publicGroupsFromRemoteConfig) {
                                groupNames.add(pgi.n);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                CheckPublicGroupList(groupNames);
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        // The flag is set even when a read above threw, so a partly failed read is never retried
        // here.
        AppState.getInstance().configParametersReadComplete = true;
    }

    private void ReadStartupUri() {
        // These fields are reset first so values from an earlier intent do not carry over. With a
        // null intent they keep these defaults.
        uriToLoad = null;
        groupNameToStart = "";
        noIntentExtras = true;
        Intent intent = getIntent();
        if (intent == null) return;
        String action = intent.getAction();
        try {
            // Data is taken only from VIEW or MAIN intents. Other actions still have their extras
            // read.
            if (action != null &&
                    (action.compareTo(Intent.ACTION_VIEW) == 0 ||
                            action.compareTo(Intent.ACTION_MAIN) == 0)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    uriToLoad = uri;
                }
            }
            try {
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        if (key.equalsIgnoreCase("startrec")) {
                            startStopRecordOnStart = true;
                            LogEvent(WIDGET, "rec");
                        }
                        if (key.equalsIgnoreCase("beaconswitch")) {
                            beaconSwitchOnStart = true;
                            LogEvent(WIDGET, "beacon");
                        }
                        if (key.equalsIgnoreCase("hide")) moveTaskToBack(true);
                        if (key.equalsIgnoreCase("title")) groupNameToStart = intent.getExtras().getString(key);
                        // Any extra key clears noIntentExtras, including keys not recognised
                        // above.
                        noIntentExtras = false;
                    }
                }
            } catch (Exception e) {
                // errors while reading extras are ignored; the intent is still cleared below
            }
            // getIntent returns the same object later, so clearing it keeps a later read from
            // repeating these start actions.
            intent.replaceExtras(new Bundle());
            intent.setAction(null);
            intent.setData(null);
            intent.setFlags(0);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void ReadTagsListPreferences() {
        try {
            SharedPreferences tagsPrefs = getSharedPreferences("tags", MODE_PRIVATE);

            Gson gson = new Gson();
            List<Tag> tagsList = gson.fromJson(
                    tagsPrefs.getString("TagsList", ""),
                    new TypeToken<List<Tag>>() {
                    }.getType()
            );
            // A missing or empty saved list returns before anything is cleared, so the markers
            // already on the map stay.
            if (tagsList == null || tagsList.size() == 0) return;
            //clear all current tags data
            selfTagsMap.clear();
            selfTagsMapOSM.clear();
            selfTagsMapCol.clear();
            for (Tag t : tagsList) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(t.getLa(), t.getLn()));
                markerOptions.title(t.getN());
                markerOptions.snippet(t.getSn());
                markerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.mipmap.ic_tags)
                );
                markerOptions.alpha(1f);
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.rotation(0);
                markerOptions.flat(true);
                markerOptions.zIndex(minutesToShow);
                Marker marker = mMap.addMarker(markerOptions);
                pointsAdapter.addPoint(marker, true);
                String tagID = t.getId();
                // addMarker may return null. In that case the tag ID is still put in selfTagsMap,
                // with a null value.
                if (marker != null) {
                    marker.setTag(tagID);
                    Utils.UpdateMarkerInfoWindowAnchor(marker, cameraBearing);
                }
                selfTagsMap.put(tagID, marker);
                if (osmMap != null) {
                    // OSM markers are built only when the OSM view exists. They share the Google
                    // marker options and tag ID.
                    TrackMarker tagMarkerOSM = new TrackMarker(osmMap, markerOptions, ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_tags, null), this);
                    tagMarkerOSM.setTag(tagID);
                    // The OSM twin shows the saved colour too, as the Google marker does.
                    SetTagMarkerIconOSM(tagMarkerOSM, Utils.getSecondDozen(t.getC()));
                    osmMap.getOverlays().add(tagMarkerOSM);
                    UpdateMarkerInfoWindowAnchorOSM(tagMarkerOSM);
                    selfTagsMapOSM.put(tagID, tagMarkerOSM);
                }
                try {
                    // The colour is stored only after the icon is applied, so a throw leaves that
                    // tag without a colour entry.
                    SetTagMarkerIcon(marker, Utils.getSecondDozen(t.getC()));
                    selfTagsMapCol.put(tagID, t.getC());
                } catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void RedrawAll() {
        // clearingMap stays true through every redraw step below and is reset only after the tags
        // are rebuilt.
        MyPropertiesLib.getInstance().clearingMap = true;
        UpdateDBReference();
        ReadAllPositions();
        UpdateLoadedGPXTracks();
        UpdateLoadedKMZOverlays();
        UpdatePathes();
        UpdateGPXPath();
        ReadTagsListPreferences();
        MyPropertiesLib.getInstance().clearingMap = false;
        // The self marker is redrawn only when a last position is known.
        if (MyPropertiesLib.getInstance().lastLatLng != null)
            UpdateSelfMarker(MyPropertiesLib.getInstance().lastLatLng,
                    MyPropertiesLib.getInstance().selfAccuracy,
                    MyPropertiesLib.getInstance().selfRotation,
                    MyPropertiesLib.getInstance().selfSpeed,
                    MyPropertiesLib.getInstance().selfAltitude,
                    false,
                    0);
        DrawOutOfScreenMarkers();
    }

    private void RequestAllPermissions() {
        if (PermissionUtils.CheckGPSPermissions(this) &&
                PermissionUtils.CheckNetworkPermissions(this) &&
                PermissionUtils.CheckStoragePermissions(this) &&
                PermissionUtils.CheckReceiveBootPermissions(this) &&
                PermissionUtils.CheckNotificationsPermissions(this)) {
            // Initialize runs only when every permission group is already granted. Otherwise it
            // waits for the result of request 107.
            permissionsOK = true;
            Initialize();
        } else {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetAllPermissionsStringArray(),
                    MY_ACCESS_ALL);
            permissionsOK = false;
        }
    }

    private void RequestBeaconPermissions() {
        if (!PermissionUtils.CheckBeaconPermissions(this)) {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetBeaconPermissionsStringArray(),
                    MY_ACCESS_BEACON);
        } else {
            // The beacon switch is turned on directly only when beacon permissions are already
            // held. Otherwise request 109 is made.
            SetSettingsBooleanValue("beacon_switch", true);
        }
    }

    private void RequestLocUpdateDelayed() {
        // A retry is scheduled only while the beacon is on or a GPX file path is set.
        if (MyPropertiesLib.getInstance().isBeaconOn || MyPropertiesLib.getInstance().gpxFilePath != null) {
            // The delay is five times the request delay, with a floor of 1 s: 3 gives 15 s, and 0
            // gives 5 s.
            long delaySec = requestLocationDelaySec < 1 ? 1 : requestLocationDelaySec;
            // Nothing is scheduled when statusTextView is null, because the view is used as the
            // poster.
            if (statusTextView != null) {
                statusTextView.postDelayed(() -> RequestLocationUpdate(), delaySec * 5 * 1000);
            }
        }
    }

    private void RequestLocationUpdate() {
        // The interval grows by the nobody-watching delay, for example 5 + 30 = 35 s.
        int intervalSec = requestLocationDelaySec + GetNobodyWatchingDelay();
        CleanLocationListenerIfRequested();
        RegisterLocationUpdates(intervalSec);
    }

    private void RegisterLocationUpdates(int minTime) {
        // The interval is clamped to at least 1 s before conversion to milliseconds.
        if (minTime < 1) minTime = 1;
        // The same nobody-watching value is passed as the minimum distance in metres.
        int minDistance = GetNobodyWatchingDelay();
        try {
            if (AppState.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AppState.getInstance().locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTime * 1000L,
                        minDistance,
                        AppState.getInstance().locationListener
                );
            }
            // Network updates are requested only while GPS is not connected.
            if (!isGPSConnected && AppState.getInstance().locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AppState.getInstance().locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTime * 1000L,
                        minDistance,
                        AppState.getInstance().locationListener
                );
            }
        } catch (SecurityException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (Exception e) {
            RequestLocUpdateDelayed();
        }
    }

    private void RequestPermissionsRoutRecord(int requestCode) {
        if (!PermissionUtils.CheckPermissionsRoutRecord(this)) {
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.GetPermissionsRouteReccordArray(),
                    requestCode);
        } else {
            StartGPXRecord();
        }
    }

    private void RunIsAliveTimer() {
        // The previous timer is cancelled first, so only one heartbeat runs at a time.
        KillIsAlliveTimer();
        isAliveTimer = new Timer();

        // This runs on the Timer thread, setting IsAlive at once and then every 1000 ms.
        isAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppState.getInstance().IsAlive = true;
            }
        }, 0, 1000);
    }

    private void RunTimer() {
        // The period is fixed when the timer is scheduled, so toggling auto-rotate takes effect
        // only when RunTimer is called again.
        final long finalUpdateAllGroupMembersSnippetsAndAlphaDelay = isAutoRotateOn ? 1000 : 5000;
        KillTimer(); // run only one timer instance
        updateFriendSnippetsTimer = new Timer();
        updateFriendSnippetsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // runs every second with auto-rotate, otherwise every 5 seconds
                if (AppState.getInstance().rewardedPremium) {
                    // Premium time grows by one period per tick, which approximates elapsed
                    // milliseconds.
                    AppState.getInstance().reawardedPremiumTime += finalUpdateAllGroupMembersSnippetsAndAlphaDelay;
                }
                CheckAndResetRewardedPremium();
                UpdateAllGroupMembersSnippetsAndAlpha();
                if (MyPropertiesLib.getInstance().isScreenOn && MyPropertiesLib.getInstance().isTV && MyPropertiesLib.getInstance().IsOSM()) {
                    if (osmMap != null) {
                        osmMap.postInvalidate();
                    }
                }
            }
        }, 0, finalUpdateAllGroupMembersSnippetsAndAlphaDelay);
    }

    static int getRequestLocationDelaySec(MapsActivity activity) {
        return activity.requestLocationDelaySec;
    }

    static void invokeUpdateStatusText(MapsActivity activity) {
        activity.UpdateStatusText();
    }

    private void SaveLocationToFirebase(double latitude, double longitude, float speed, int rotation,
                                        long timeMillis, int accuracy, int altitude, int batteryLevel, boolean isLocationOff) {
        // With no groups, nothing is sent and firstSend stays set for a later call.
        if (MyPropertiesLib.getInstance().groupsRefs.isEmpty()) {
            return;
        }
        long startTime = 0;
        SignIn();
        try {
            // The last argument packs the text colour, the icon colour and the location-off flag
            // into one value.
            LocationDBValue locationDBValue = new LocationDBValue(CurrentDeviceName, latitude, longitude, timeMillis,
                    speed, rotation, accuracy, altitude, batteryLevel, Utils.combineDozens(textColorInd, iconColorInd, isLocationOff ? 1 : 0));
            //save simple location
            if (isNetConnected) {
                // One value object is written under this device ID in every group.
                final LocationDBValueNew dbValue = new LocationDBValueNew(locationDBValue);
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    entry.getValue().child(CurrentDeviceID).setValue(dbValue);
                }
                // Once sent, the offline copy is dropped, so a later reconnect can't write that
                // old fix over newer positions.
                lastLocationValue = null;
            } else {
                // While offline, only the latest location is kept; each call overwrites the one
                // before.
                lastLocationValue = locationDBValue;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        if (MyPropertiesLib.getInstance().firstSend) {
            // firstSend is cleared before the try, so the group notice is tried once per session
            // even when it fails.
            MyPropertiesLib.getInstance().firstSend = false;
            try {
                SharedPreferences firstSendPrefs = getSharedPreferences("firstsend", MODE_PRIVATE);
                startTime = firstSendPrefs.getLong("sendtime", 0);
                // The threshold is 30 * 60 * 1000 = 1,800,000 ms. A missing time reads as 0, so
                // the first send ever always notifies.
                if (System.currentTimeMillis() - startTime > 30 * 60 * 1000) {
                    Utils.SetFirstSendTime(appContext, System.currentTimeMillis());
                    // notify the groups at most once per 30 minutes
                    for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                        SendGroupActivatedMessage(entry.getKey(), CurrentDeviceName, CurrentDeviceID);
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void SaveTagToDB(Marker marker) {
        // When the current group is public, the method returns before the event is logged.
        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
            return;
        } else {
            String json = Utils.twoStringsToJson(marker.getTitle(), marker.getSnippet());
            // A marker without a tag writes nothing, but the event is still logged.
            if (marker.getTag() != null) {
                String tag = marker.getTag().toString();
                int color = selfTagsMapCol.get(tag);
                long currentTime = Utils.GetCurrentUTCTime();
                // Tags reuse the location record: title and snippet go in as JSON, with zero
                // accuracy, rotation, speed, altitude and stride.
                LocationDBValueNew tagValue = new LocationDBValueNew(json, marker.getPosition().latitude, marker.getPosition().longitude, currentTime,
                        0, 0, 0, 0, 0, color);
                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                    // Public groups are skipped even when the current group is not public.
                    if (Utils.isGroupPablic(entry.getKey())) continue;
                    entry.getValue().child(tag).setValue(tagValue);
                }
            }
        }
        LogEvent(TAG, "public");
    }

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
            graph.getViewport().setScrollable(true);
            graph.getViewport().setScalable(true);

            graph.getViewport().setScrollableY(false);
            graph.getViewport().setScalableY(false);

            graph.getGridLabelRenderer().setLabelVerticalWidth(0);
            graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
            graph.getGridLabelRenderer().setLabelHorizontalHeight(0);
            graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
            graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        } catch (Exception ex) {
            ShowToast(ex.getLocalizedMessage());
        }
    }


    //endregion

    private void SendGroupActivatedMessage(String GroupName, String CurrentDeviceName, String CurrentDeviceID) {
        // Public groups never get an activation message.
        if (!Utils.isGroupPablic(GroupName)) {

            try {
                String encryptedGroup = Utils.encrypt(GroupName);
                // The message is pushed only when encryption gives a non-empty group name.
                if (!encryptedGroup.isEmpty()) {
                    groupMessageFirebaseRef.push().setValue(new GroupActivatedMessage(GroupName, CurrentDeviceName, CurrentDeviceID, encryptedGroup, Utils.getPseudoId()));
                }
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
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
            if (result != ConnectionResult.SUCCESS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage(R.string.playServicesWaring)
                        .setCancelable(false)
                        .setPositiveButton(R.string.exitBtn, (dialogInterface, i) -> {
                            System.exit(0);
                        });

                AlertDialog alertDialog = builder.create();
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
                    .addOnSuccessListener(result -> onTrackSaved(progressDialog, fileName, result))
                    .addOnFailureListener(exception -> onTrackSaveFailed(progressDialog, exception));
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
                mmv = findViewById(R.id.mmv);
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
                clearGPX.setAlpha(DISABLEDOPACITY);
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
                                Location point = gpxListCur.get(progress);
                                // A marker matches only if its coordinates equal the location's
                                // doubles exactly. If nothing matches, trackInd stays -1 and no
                                // info window opens.
                                if (point != null) {
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        for (int i = 0; i < MyPropertiesLib.getInstance().GPXtracksStartPoints.size(); i++) {
                                            LatLng markerPosition = MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i).getPosition();
                                            if (markerPosition.latitude == point.getLatitude() && markerPosition.longitude == point.getLongitude()) {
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
                                                seekBarMarker = null;
                                            }
                                            MyPropertiesLib.getInstance().GPXtracksStartPoints.get(trackInd).showInfoWindow();
                                        }
                                    }else{
                                        for (int i = 0; i < AppState.getInstance().GPXtracksStartPointsOSM.size(); i++) {
                                            GeoPoint markerPosition = AppState.getInstance().GPXtracksStartPointsOSM.get(i).getPosition();
                                            if (markerPosition.getLatitude() == point.getLatitude() && markerPosition.getLongitude() == point.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            if (osmMap != null && getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                                if (getSeekBarMarkerOSM(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarkerOSM(MapsActivity.this).closeInfoWindow();
                                                }
                                                osmMap.getOverlays().remove(getSeekBarMarkerOSM(MapsActivity.this));
                                                seekBarMarkerOSM = null;
                                            }
                                            AppState.getInstance().GPXtracksStartPointsOSM.get(trackInd).showInfoWindow();
                                        }
                                    }
                                }
                            } else if (progress == seekBar.getMax()) {
                                // last point: show the info window of the matching track end marker
                                Location point = gpxListCur.get(progress);
                                if (point != null) {
                                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        for (int i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
                                            LatLng markerPosition = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i).getPosition();
                                            if (markerPosition.latitude == point.getLatitude() && markerPosition.longitude == point.getLongitude()) {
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
                                                seekBarMarker = null;
                                            }
                                            MyPropertiesLib.getInstance().GPXtracksEndPoints.get(trackInd).showInfoWindow();
                                        }
                                    }else{
                                        for (int i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
                                            GeoPoint markerPosition = AppState.getInstance().GPXtracksEndPointsOSM.get(i).getPosition();
                                            if (markerPosition.getLatitude() == point.getLatitude() && markerPosition.getLongitude() == point.getLongitude()) {
                                                trackInd = i;
                                                break;
                                            }
                                        }
                                        if (trackInd >= 0) {
                                            if (osmMap != null && getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                                if (getSeekBarMarkerOSM(MapsActivity.this).isInfoWindowShown()) {
                                                    getSeekBarMarkerOSM(MapsActivity.this).closeInfoWindow();
                                                }
                                                osmMap.getOverlays().remove(getSeekBarMarkerOSM(MapsActivity.this));
                                                seekBarMarkerOSM = null;
                                            }
                                            AppState.getInstance().GPXtracksEndPointsOSM.get(trackInd).showInfoWindow();
                                        }
                                    }
                                }
                            } else {

                                Location point = gpxListCur.get(progress);
                                if (point != null) {
                                    float bearing = 0;
                                    // Bearing points toward the next point; the point before the last
                                    // heads for the last, at max.
                                    if (progress+1 <= seekBar.getMax()) {
                                        Location nextPoint = gpxListCur.get(progress + 1);
                                        bearing = point.bearingTo(nextPoint);
                                    }
                                    float totalDistance = 0;

                                    // Starts at MAX_VALUE so the first real altitude always
                                    // becomes the minimum. The maximum starts at 0.
                                    double minElevation = Double.MAX_VALUE;
                                    double maxElevation = 0;

                                    // distance and elevation range from the track start up to the selected point
                                    Location prevLoc=null;
                                    for (int i = 0; i <= progress; i++) {


                                        Location newLoc = gpxListCur.get(i);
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


                                    // No point had a non-zero altitude, so min is reset and the
                                    // range becomes 0 instead of a huge value.
                                    if(minElevation==Double.MAX_VALUE)
                                        minElevation = 0;

                                    double elevationRange = Math.abs(maxElevation - minElevation);

                                    String text= GetSnippetTextTrackPoint(point,bearing,gpxListCur.get(0),totalDistance,elevationRange);

                                    if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        if (getSeekBarMarker(MapsActivity.this) != null) {
                                            getSeekBarMarker(MapsActivity.this).setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
                                            getSeekBarMarker(MapsActivity.this).setRotation(bearing);
                                            getSeekBarMarker(MapsActivity.this).setSnippet(text);
                                            // Title shows the zero-based point index.
                                            getSeekBarMarker(MapsActivity.this).setTitle("№" + progress);
                                        } else {
                                            MarkerOptions pointOptions = new MarkerOptions()
                                                    .position(new LatLng(point.getLatitude(), point.getLongitude()))
                                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_trackpntb))
                                                    .anchor(0.5f, 0.5f)
                                                    .rotation(bearing)
                                                    .flat(true)
                                                    .title("№" + progress)
                                                    .snippet(text)
                                                    .zIndex(minutesToShow + 2);
                                            // The marker is created only on the first inner point
                                            // after a reset. Later moves update its position,
                                            // rotation and text in place.
                                            seekBarMarker = mMap.addMarker(
                                                    pointOptions);
                                        }

                                        // Called after the marker is created or moved, so the
                                        // anchor follows the current camera bearing.
                                        Utils.UpdateMarkerInfoWindowAnchor(getSeekBarMarker(MapsActivity.this), cameraBearing);

                                        getSeekBarMarker(MapsActivity.this).setTag("seekBarPoint");

                                        if(!getSeekBarMarker(MapsActivity.this).isInfoWindowShown()) {
                                            getSeekBarMarker(MapsActivity.this).showInfoWindow();
                                        }
                                    }else{
                                        if (getSeekBarMarkerOSM(MapsActivity.this) != null) {
                                            getSeekBarMarkerOSM(MapsActivity.this).setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                            getSeekBarMarkerOSM(MapsActivity.this).setRotation(bearing);
                                            getSeekBarMarkerOSM(MapsActivity.this).setSnippet(text);
                                            getSeekBarMarkerOSM(MapsActivity.this).setTitle("№" + progress);
                                        } else {
                                            // On osmdroid the marker is built only when the map
                                            // exists. That is why it is null-checked again below.
                                            if (osmMap!=null) {
                                                MarkerOptions pointOptions = new MarkerOptions()
                                                        .position(new LatLng(point.getLatitude(), point.getLongitude()))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_trackpntb))
                                                        .anchor(0.5f, 0.5f)
                                                        .rotation(bearing)
                                                        .flat(true)
                                                        .title("№" + progress)
                                                        .snippet(text)
                                                        .zIndex(minutesToShow + 2);

                                                Drawable iconOSM = ResourcesCompat.getDrawable(MapsActivity.this.getResources(), R.mipmap.ic_trackpntb, null);
                                                // TrackMarker takes the same MarkerOptions as the
                                                // Google branch, plus an osmdroid drawable of the
                                                // same icon.
                                                seekBarMarkerOSM = new TrackMarker(osmMap, pointOptions, iconOSM, null);

                                                osmMap.getOverlays().add(getSeekBarMarkerOSM(MapsActivity.this));
                                            }
                                        }

                                        if(getSeekBarMarkerOSM(MapsActivity.this)!=null) {
                                            UpdateMarkerInfoWindowAnchorOSM(getSeekBarMarkerOSM(MapsActivity.this));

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
                            ShowToast(ex.getLocalizedMessage());
                        }

                        setLastInteractTime(MapsActivity.this, System.currentTimeMillis()+3000);
                        UpdateGraphPosition(progress);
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

    /**
     * Updates both the map marker and the point list entry with the same resource ID, so the two
     * stay in step.
     */
    private void SetTagMarkerIcon(Marker marker, Integer colorIndex) {
        int iconRes = Utils.GetTagMarkerID(colorIndex);
        marker.setIcon(Utils.GetScaledBitmapFromResource(MapsActivity.this, iconRes, iconSize));
        pointsAdapter.setPointIcon(marker, iconRes);
    }

    private void SetTagMarkerIconOSM(TrackMarker marker, Integer colorIndex) {
        int iconRes = Utils.GetTagMarkerID(colorIndex);
        marker.setIcon(ResourcesCompat.getDrawable(getResources(), iconRes, null));
    }

    private void SetWindowProps() {
        // Immersive sticky hides the status and navigation bars; a swipe shows them only for a
        // moment. The layout flags keep content laid out as if the bars were absent, so the map
        // does not jump when they reappear.
        getWindow().getDecorView().setSystemUiVisibility( // hide nav bar
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void ShareDeepLink(String Link) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_message) + System.lineSeparator() + Link);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shareLink)));
    }

    private void ShareGPXTrack(@NonNull File file) {
        if (PermissionUtils.CheckStoragePermissionsRead(MapsActivity.this)) {
            // No event is logged while initialization is set.
            if (!initialization)
                LogEvent(TRACK, "share");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");

            // The authority must match the FileProvider declared for the app. The file must lie
            // under one of its configured paths, or getUriForFile throws; this call is outside the
            // try.
            Uri contentUri = FileProvider.getUriForFile(appContext, "com.jalravia.enduro.provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share) + " " + file.getName()));
            } catch (ActivityNotFoundException anfe) {
                ShowToast(getResources().getString(R.string.noShareApp));
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }
        }
    }

    private void SharePoint(Marker marker) {
        if (!initialization)
            LogEvent(TAG, "share");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareBody = marker.getTitle() + System.lineSeparator();

        // The snippet line is added only when the snippet is non-empty.
        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty())
            shareBody += marker.getSnippet() + System.lineSeparator();

        shareBody += marker.getPosition() + System.lineSeparator();

        // Coordinates go in as raw doubles: latitude 48.1 and longitude 11.5 give
        // "...query=48.1,11.5".
        shareBody += "https://www.google.com/maps/search/?api=1&query=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharePoint)));
        } catch (ActivityNotFoundException anfe) {
            ShowToast(getResources().getString(R.string.noShareApp));
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void ShareTagSwitch(boolean wantShare) {
        // Acts only with a selected tag and a network connection, and not while the switch is
        // being reset in code.
        if (selectedTag != null && isNetConnected && !shareTagSet) {
            if (wantShare) {
                // Tags cannot be shared into a public group. The switch is turned back off
                // instead.
                if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID)) {
                    ShowToast(getString(R.string.shareDisabled));
                    // The flag is raised around setChecked so any call back into this method while
                    // the switch is reset fails the !shareTagSet check and does nothing.
                    shareTagSet = true;
                    shareTagSwitch.setChecked(false);
                    shareTagSet = false;
                    return;
                }
            }
            try {
                if (wantShare) {
                    SaveTagToDB(selectedTag);
                    ShowToast(getString(R.string.sharedVisibilityToast, 12L));
                } else {
                    // Unsharing visits every group reference except public ones and acts on the
                    // child keyed by the marker's tag. A marker with no tag is skipped in every
                    // group.
                    for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                        if (Utils.isGroupPablic(entry.getKey()))
                            continue;

                        if (selectedTag.getTag() != null)
                            entry.getValue().child(selectedTag.getTag().toString()).removeValue();
                    }
                }
            } catch (Exception err) {
                System.err.println(err.getLocalizedMessage());
            }
        }
    }

    private void ShareTrackSwitch(boolean wantShare) {
        // Set while the switch is reset in code, so the resulting call back into this method
        // returns at once.
        if (shareBtnSelection) return;
        if (wantShare) {
            // Tracks cannot be shared in public or multiple groups.
            if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID) || Utils.isGroupMultiple(MyPropertiesLib.getInstance().CurrentGroupID)) {
                ShowToast(getString(R.string.shareDisabled));
                // Same re-entry guard as in ShareTagSwitch; the flag is cleared right after the
                // switch is unchecked.
                shareBtnSelection = true;
                shareTrackSwitch.setChecked(false);
                shareBtnSelection = false;
            } else if (AppState.getInstance().sharedTracks.size() >= AppState.getInstance().maxTracksToUpload) {
                ShowToast(getResources().getString(R.string.visibleGroupTracksLimit));
                shareBtnSelection = true;
                shareTrackSwitch.setChecked(false);
                shareBtnSelection = false;
            } else
                SaveTrackToStorage(currentTrackPath);
        } else
            DeleteTrackFromStorage(currentTrackPath, true);
    }

    private void ShowAdmob() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        mmv.addView(adView);
        // Cleared because the new ad view has just been added to mmv.
        adViewWasRemoved = false;

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A failed load falls back to the Tappx banner, if one exists.
                if (getTappxBanner(MapsActivity.this) != null)
                    getTappxBanner(MapsActivity.this).loadAd();
            }

            @Override
            public void onAdLoaded() {
                // On load, every other child of mmv is replaced by this ad view. This happens only
                // while msm is set.
                if (AppState.getInstance().msm) {
                    mmv.removeAllViews();
                    mmv.addView(adView);
                    MapsActivity.setAdViewWasRemoved(MapsActivity.this, false);
                    mmv.setVisibility(View.VISIBLE);
                    if (SlidingUpPanelLayout.PanelState.EXPANDED == getSlidingLayout(MapsActivity.this).getPanelState()) {
                        getSlidingLayout(MapsActivity.this).refreshDrawableState();
                    }
                }
            }
        });
        adView.loadAd(GetAdRequest());
    }

    private void ShowAgreement() {
        // TV devices never see the agreement dialog.
        if (!MyPropertiesLib.getInstance().isTV) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.disclos)
                    .setMessage(R.string.disclosure)
                    .setPositiveButton(R.string.accept, (d, w) -> onAgreementAccepted(d, w))
                    .setNegativeButton(R.string.cancel, (d, w) -> onAgreementDeclined(d, w))
                    .create();
            alert.show();

            // The message view exists only after show(), so the lookup has to follow it.
            // LinkMovementMethod makes links in the disclosure text clickable.
            TextView textView = alert.findViewById(android.R.id.message);
            if (textView != null)
                textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void ShowBatteryOptimizationSettings() {
        if (!MyPropertiesLib.getInstance().isTV) {
            // On first start an explanation is shown first. Later starts go straight to the system
            // request.
            if (IsFirstStart()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.important);
                builder.setMessage(R.string.powerSaveMessage).setCancelable(false).setPositiveButton(R.string.ok, (d, w) -> onBatteryOptimizationConfirmed(d, w));

                AlertDialog powerSaveMsgDlg = builder.create();
                powerSaveMsgDlg.show();

                // Handler() binds to the current thread's looper, so this must run on the UI
                // thread.
                Handler handler = new Handler();
                Button okButton = powerSaveMsgDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The OK button stays hidden for 3000 ms so the message cannot be dismissed at
                // once.
                okButton.setVisibility(View.INVISIBLE);
                handler.postDelayed(() -> okButton.setVisibility(View.VISIBLE), 3000);
            } else
                RequestIgnoreBatteryOptimizations();
        }
    }

    private void RequestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();

            // Asks only when the app is not already exempt. The resolveActivity check avoids
            // ActivityNotFoundException on devices that lack this settings screen.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));

                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
            }
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    private void ShowGPSDataInfo(int request, int requestCode) {
        // Once the info dialog has been shown, the request runs directly by dialog code: 1, 2 or
        // 3. Any other code does nothing.
        if (IsGPSInfoDialogShown()) {
            if (request == 1)
                RequestAllPermissions();
            else if (request == 2)
                RequestBeaconPermissions();
            else if (request == 3) {
                RequestPermissionsRoutRecord(requestCode);
            }
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.gps_background_info)
                .setPositiveButton(R.string.ok, (d, w) -> onGpsDataInfoOk(request, requestCode, d, w))
                .setNegativeButton(R.string.do_not_show_again, (d, w) -> onGpsDataInfoOkSaved(request, requestCode, d, w))
                .create()
                .show();
    }

    private void ShowLocationSettings() {
        // From Android R the permissions are requested directly. The result arrives with request
        // code 110.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            requestPermissions(PermissionUtils.GetGPSPermissionsStringArray(), MY_ACCESS_LOCATION);
        else if (!MyPropertiesLib.getInstance().isTV) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gps_warning)
                    .setCancelable(true)
                    .setPositiveButton(R.string.settings, (d, w) -> onLocationSettingsOpen(d, w))
                    .setNegativeButton(R.string.cancel, (d, w) -> onLocationSettingsCancel(d, w));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void ShowMobileDataSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mobile_data_warning)
                .setCancelable(true)
                .setPositiveButton(R.string.settings, (d, w) -> onMobileDataSettingsOpen(d, w))
                .setNegativeButton(R.string.cancel, (d, w) ->
                {
                    d.cancel();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void ShowNotificationBeacon() {
        // Runs only below Android O. NotificationCompat ignores the channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;

        String channelId = "ETGPSLocationServiceBe";
        String strTitle = getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);

        Notification notification;
        NotificationManager manager;
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId);
        mBuilder.setSmallIcon(R.drawable.baseline_sensors_24);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher));
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(strTitle));
        mBuilder.setContentTitle(getApplicationContext().getResources().getText(R.string.app_name) + ": " + getApplicationContext().getResources().getText(R.string.beacon_on));
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(this, MapsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MapsActivity; the
        // record notification uses the same one. FLAG_IMMUTABLE is required from Android S.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        notification = mBuilder.build();
        // Assigning flags replaces any flags the builder set. The notification becomes ongoing and
        // cannot be cleared by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Uses an ID different from NOTIFICATION_RECORD_ID so beacon and record notifications can
        // show together. Posting again with the same ID replaces the notification.
        manager.notify(NOTIFICATION_BEACON_ID, notification);
    }

    private void ShowNotificationRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;

        try {
            String strTitle = getString(R.string.recording_track);
            String channelId = "ETGPSLocationServiceRec";

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The builder is kept in AppState so the notification can be rebuilt and updated with
            // the same settings.
            AppState.getInstance().mBuilder = new NotificationCompat.Builder(this, channelId);

            AppState.getInstance().mBuilder.setSmallIcon(R.mipmap.ic_start_record);
            AppState.getInstance().mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
            AppState.getInstance().mBuilder.setAutoCancel(true);
            AppState.getInstance().mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(strTitle));
            AppState.getInstance().mBuilder.setContentTitle(getApplicationContext().getResources().getText(R.string.app_name) + ": " + getApplicationContext().getResources().getText(R.string.record_on));
            AppState.getInstance().mBuilder.setOnlyAlertOnce(true);
            AppState.getInstance().mBuilder.setOngoing(false);

            AppState.getInstance().mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

            Intent intent = new Intent(this, MapsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            AppState.getInstance().mBuilder.setContentIntent(pendingIntent);

            Notification notification = AppState.getInstance().mBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

            manager.notify(NOTIFICATION_RECORD_ID, notification);
        } catch (Exception err) {
            System.err.println(err.getLocalizedMessage());
        }
    }

    private void ShowPowerSaveSettings() {
        if (!MyPropertiesLib.getInstance().isTV) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.powerSaverWarning).setCancelable(false).setPositiveButton(R.string.ok, (d, w) -> onPowerSaveSettingsOpen(d, w));
                builder.create().show();
            }
        }
    }

    private void ShowToast(String Msg) {
        // No message appears once the activity is finishing.
        if (!isFinishing())
            try {
                if (statusTextView != null) {
                    // Posting to the view runs showStatusMessage on the UI thread, even when
                    // called from another thread. Without the status view, a toast on the
                    // application context is used.
                    statusTextView.postDelayed(() -> showToastOnUi(Msg), 0);
                } else
                    Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
            } catch (Exception err) {
                System.err.println(err.getLocalizedMessage());
            }
    }

    private void StartAppAliveService() {
        try {
            // The service is not started while the screen is on. It starts only when a GPX path is
            // set or the beacon is on.
            if (MyPropertiesLib.getInstance().isScreenOn)
                return;

            if (MyPropertiesLib.getInstance().gpxFilePath != null || MyPropertiesLib.getInstance().isBeaconOn) {
                RunIsAliveTimer();
                if (!MyPropertiesLib.getInstance().isServiceRunning) {
                    MyPropertiesLib.getInstance().gpsLocationServiceIntent = new Intent(getBaseContext(), GPSLocationService.class);
                    // From Android O a background app must use startForegroundService.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        startService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                    else
                        startForegroundService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                }
            }
        } catch (Exception err) {
            ShowToast(err.getMessage());
        }
    }

    private void StartGPXRecord() {
        // On Android R and later, unless storage permission is being requested, tracks are written
        // to storagePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppState.getInstance().requestPermissionStorage)
            gpxFolder = storagePath;
        if (gpxWriter == null)
            gpxWriter = new GPXWriter();
        String error = gpxWriter.StartGPXRecord(CurrentDeviceName, gpxFolder, "ET");
        // An empty error string means the record started. On failure the path, stats preferences,
        // recording string and description are all reset.
        if (!error.isEmpty()) {
            ShowToast(error);
            MyPropertiesLib.getInstance().gpxFilePath = null;
            gpxWriter.ResetStatPrefs(appContext);
            MyPropertiesLib.getInstance().recordingStr = null;
            trackDescrSV = null;
            ClearGPXPath();
        } else {
            trackDescrSV = null;
            MyPropertiesLib.getInstance().wantUpdateLocListener = true;
            Utils.SaveGpxFilePathToPref(appContext);
            if (MyPropertiesLib.getInstance().gpxFilePath != null) {
                if (MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null) {
                    if (!selfMarker.isInfoWindowShown()) selfMarker.showInfoWindow();
                    // Google Maps uses zoom 12; the OSM view uses 14.0.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selfMarker.getPosition(), 12));
                }
                if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null) {
                    if (!selfMarkerOSM.isInfoWindowShown()) selfMarkerOSM.showInfoWindow();
                    AnimateCameraOSM(new LatLng(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()), 14.0);
                }
                FillTrackParameterValues(new File(MyPropertiesLib.getInstance().gpxFilePath).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }
        UpdateRecordBtnState();
        UpdateStatusText();
    }

    private void StartPurchase() {
        // Purchases run only while msm is set.
        if (!AppState.getInstance().msm)
            return;

        // The client is built once and reused on later purchase attempts.
        if (billingClient == null)
            billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("enduro.tracker.annual.adfree")
                                    .setProductType("subs")
                                    .build()
                    );

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (d, h) ->
                    {
                        List<ProductDetails> prDet = h.getProductDetailsList();
                        // An empty result starts no billing flow.
                        if (prDet.isEmpty())
                            return;

                        for (ProductDetails sk : prDet) {
                            if (sk.getProductId().equalsIgnoreCase("enduro.tracker.annual.adfree")) {
                                List<BillingFlowParams.ProductDetailsParams> extractList = new ArrayList<>();
                                // One ProductDetailsParams is added per subscription offer. With
                                // no offer details, the flow is launched with an empty list.
                                if (sk.getSubscriptionOfferDetails() != null) {
                                    for (ProductDetails.SubscriptionOfferDetails stoff : sk.getSubscriptionOfferDetails()) {
                                        String offerToken = stoff.getOfferToken();
                                        extractList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(sk).setOfferToken(offerToken).build());
                                    }
                                }

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(extractList)
                                        .build();

                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            }
                        }
                    });

                } else
                    ShowToast("Billing service unavailable on device.");
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void StartStopRecordTrack() {
        Utils.MakeVibro(appContext, new long[]{0L, 400L});
        if (MyPropertiesLib.getInstance().gpxFilePath == null) {
            StartGPXRecord();
            return;
        }
        if (!initialization)
            LogEvent(TRACK, "record");

        // These three values are read before FinishGPXRecord runs, so the dialog still names and
        // loads the track that was just closed, whatever that call does to the shared path and
        // flag.
        String trackName = new File(MyPropertiesLib.getInstance().gpxFilePath).getName();
        String gpxFilePath = MyPropertiesLib.getInstance().gpxFilePath;
        boolean ignoreStartRecordGPXCommand = AppState.getInstance().ignoreStartRecordGPXCommand;
        boolean finishResult = FinishGPXRecord();
        // The dialog appears only when start commands are not being ignored, FinishGPXRecord
        // returned false, and the screen is on.
        if (!ignoreStartRecordGPXCommand && !finishResult && MyPropertiesLib.getInstance().isScreenOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(getResources().getString(R.string.trackWasSaved) + "\n " + trackName).setCancelable(false)
                    .setNegativeButton(R.string.loadTrack, (dialog, which) -> onLoadGpxConfirmed(gpxFilePath, dialog, which))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {});
            builder.create().show();
        }
    }

    private void StartToLoadDownloadedTracks(int itemCount) {

        // The id only gates the load: it must be between 1 and the queue size. With 3 queued
        // paths, ids 1 to 3 pass and 0 or 4 do nothing. The file actually loaded is always the
        // head of the queue, not the id-th entry.
        if (MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.size() >= itemCount && itemCount > 0) {
            TrackDescriptionLoader trackDescriptionLoader = new TrackDescriptionLoader(tracksAdapter, this.getApplicationContext(), null);
            trackDescriptionLoader.execute();

            String gpxFile = "";
            // Pops entries off the head of the shared queue until a non-empty path turns up or the
            // queue runs out. Empty entries are consumed and dropped. For example, ["", "",
            // "/a.gpx", "/b.gpx"] loads "/a.gpx" and leaves ["/b.gpx"].
            while (gpxFile.length() == 0 && MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.size() > 0) {
                gpxFile = MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.get(0);
                MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.remove(0);
            }

            if (!gpxFile.isEmpty()) {
                loadGPXFile = new File(gpxFile);
                // Load
                if (loadGPXFile.exists()) {
                    isGPXFromGroup = true;
                    GpxLoadTask gpxLoadTask = new GpxLoadTask();
                    gpxLoadTask.execute();
                }
            }
        }
    }

    /**
     * The stored intent is used and then cleared, so a later stop falls back to a new explicit
     * intent for GPSLocationService. The alive timer is killed even when no service was running.
     */
    private void StopAppAliveService() {
        if (MyPropertiesLib.getInstance().isServiceRunning) {
            try {
                AppState.getInstance().mBuilder = null;
                if (MyPropertiesLib.getInstance().gpsLocationServiceIntent != null) {
                    stopService(MyPropertiesLib.getInstance().gpsLocationServiceIntent);
                    MyPropertiesLib.getInstance().gpsLocationServiceIntent = null;
                } else {
                    stopService(new Intent(this, GPSLocationService.class));
                }
            } catch (Exception exc) {
                ShowToast(exc.getMessage());
            }
        }
        KillIsAlliveTimer();
    }

    /**
     * Static bridges give other classes in the package access to this activity's private fields
     * and methods.
     */
    static int getSatellites(MapsActivity mapsActivity) {
        return mapsActivity.satellites;
    }

    static void applyStringSettings(MapsActivity mapsActivity, String key, String value) {
        mapsActivity.UpdateStringSettings(key, value);
    }

    static int getSatellitesInFix(MapsActivity mapsActivity) {
        return mapsActivity.satellitesInFix;
    }

    static void refreshTagButtonsState(MapsActivity mapsActivity) {
        mapsActivity.UpdateTagButtonsState();
    }


    private void UpdateAllGroupMembersSnippetsAndAlpha() {
        if (statusTextView == null)
            return;
        // A zero delay still defers the refresh to a later pass of the view's message queue
        // instead of running it inline.
        this.statusTextView.postDelayed(() -> updateAllGroupMembersSnippetsAndAlpha(), 0);
    }


    /**
     * ignoreSettingUpdate stays true for the whole call and is reset on every exit, including the
     * early returns in the beacon branch. Keys match case-insensitively. An unknown key changes
     * nothing but still refreshes the status text.
     */
    private void UpdateBooleanSettings(String key, boolean status) {
        ignoreSettingUpdate = true;
        if (key.equalsIgnoreCase("autostart_switch"))
            isAutoStart = status;

        // The keep-screen flag is never touched on TV.
        if (key.equalsIgnoreCase("keepscron_switch") && !MyPropertiesLib.getInstance().isTV)
            if (status)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (key.equalsIgnoreCase("beacon_switch")) {
            if (status) {
                // Enabling the beacon needs the GPS info dialog to have been seen, beacon
                // permissions, and then the accepted agreement. Failing any of them returns before
                // isBeaconOn or the status text changes.
                if (!IsGPSInfoDialogShown() || !PermissionUtils.CheckBeaconPermissions(this)) {
                    ignoreSettingUpdate = false;
                    ShowGPSDataInfo(2, 0);
                    return;
                }
                if (!IsAgreementAccepted()) {
                    ignoreSettingUpdate = false;
                    ShowAgreement();
                    return;
                }
            }
            if (MyPropertiesLib.getInstance().isBeaconOn != status) {
                // On switching off, one last location is written while isBeaconOn is still true.
                // Flipping the flag first would skip this write.
                if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().lastLatLng != null && !status)
                    SaveLocationToFirebase(MyPropertiesLib.getInstance().lastLatLng.latitude,
                            MyPropertiesLib.getInstance().lastLatLng.longitude,
                            MyPropertiesLib.getInstance().selfSpeed,
                            MyPropertiesLib.getInstance().selfRotation,
                            Utils.GetCurrentUTCTime(),
                            Math.round(MyPropertiesLib.getInstance().selfAccuracy),
                            MyPropertiesLib.getInstance().selfAltitude,
                            MyPropertiesLib.getInstance().batteryLevel, true);

                MyPropertiesLib.getInstance().isBeaconOn = status;
                UpdateSensorManager();
                Utils.ReadSharedPreferencesAndSendToWear(this);
            }

            // setChecked fires the switch's change callback. ignoreBeaconSwitch is true only
            // around this call, so that a programmatic sync can be told apart from a user toggle.
            ignoreBeaconSwitch = true;

            if (itemBeaconSwitch != null)
                itemBeaconSwitch.setChecked(MyPropertiesLib.getInstance().isBeaconOn);
            ignoreBeaconSwitch = false;

            if (beaconImageView != null)
                beaconImageView.setVisibility(MyPropertiesLib.getInstance().isBeaconOn ? View.VISIBLE : View.GONE);
            UpdateNotificationBeacon();
        }
        if (key.equalsIgnoreCase("autoZoom_switch")) {
            isAutomaticZoomOn = status;
            if (itemAutoZoomSwitch != null)
                itemAutoZoomSwitch.setChecked(status);
            // During initialization the settings are not pushed to the watch.
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (key.equalsIgnoreCase("autoRotate_switch")) {
            isAutoRotateOn = status;

            if (itemAutoRotateSwitch != null)
                itemAutoRotateSwitch.setChecked(status);
            if (!initialization) {
                Utils.ReadSharedPreferencesAndSendToWear(this);
                // Auto-rotate also restarts the timer once initialization is over.
                RunTimer();
            }
        }
        if (key.equalsIgnoreCase("followSelected_switch")) {
            isFollowSelectedOn = status;
            if (itemFollowSelectedSwitch != null)
                itemFollowSelectedSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (key.equalsIgnoreCase("path_switch")) {
            // Paths are cleared only on a real on-to-off change.
            if (!status && MyPropertiesLib.getInstance().isPathOn)
                ClearPathes();

            MyPropertiesLib.getInstance().isPathOn = status;

            if (itemPathSwitch != null)
                itemPathSwitch.setChecked(MyPropertiesLib.getInstance().isPathOn);

            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (key.equalsIgnoreCase("animation_switch")) {
            animateIcon = status;
            if (itemAnimationSwitch != null)
                itemAnimationSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        if (key.equalsIgnoreCase("beep_switch")) {
            makeBeep = status;
            if (itemBeepSwitch != null)
                itemBeepSwitch.setChecked(status);
            if (!initialization)
                Utils.ReadSharedPreferencesAndSendToWear(this);
        }
        UpdateStatusText();
        ignoreSettingUpdate = false;
    }

    private void UpdateConsentInformation() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only success records the consent status. Success and failure both go on to the
                // same three ad init calls.
                setConsentStatus(MapsActivity.this, consentStatus);
                runInitMMV(MapsActivity.this);
                retryInterstitialAd(MapsActivity.this);
                callInitMMVRewarded(MapsActivity.this);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                runInitMMV(MapsActivity.this);
                retryInterstitialAd(MapsActivity.this);
                callInitMMVRewarded(MapsActivity.this);
            }
        });
    }

    private void UpdateDBReference() {
        if (MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) {
            return;
        }
        KillDBReference();
        MyPropertiesLib.getInstance().groupsRefs.clear();

        // CurrentGroupID is a comma-separated list. Entries are trimmed and blanks skipped, so
        // "g1, g2,," gives keys "g1" and "g2". Old references are killed and the map cleared
        // before any are re-added.
        String[] groupsSplit = MyPropertiesLib.getInstance().CurrentGroupID.split(",");
        for (String group : groupsSplit) {
            String groupId = group.trim();
            if (!groupId.isEmpty()) {
                try {
                    DatabaseReference databaseReference =
                            FirebaseDatabase
                                    .getInstance()
                                    .getReferenceFromUrl("https://tracker-db.example/" + groupId);
                    databaseReference.removeEventListener(onlychildEventListener);
                    databaseReference.addChildEventListener(onlychildEventListener);

                    MyPropertiesLib.getInstance().groupsRefs.put(groupId, databaseReference);
                } catch (Exception exc) {
                    ShowToast(exc.getMessage());
                }
            }
        }
        RunTimer();
        UpdateDBReferenceViewers();
    }

    private void UpdateDBReferenceViewers() {
        if (MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) {
            return;
        }
        // DeleteViewer runs only when earlier viewer references exist, and before they are killed.
        if (!MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty()) {
            DeleteViewer();
            KillDBReferenceViewers();
            MyPropertiesLib.getInstance().groupsRefsViewers.clear();
        }
        // This is set before the public-group check, so public groups end with the flag true but
        // no viewer references.
        MyPropertiesLib.getInstance().isSomeoneWatching = true;

        if (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID))
            return;

        String[] groupsSplit = MyPropertiesLib.getInstance().CurrentGroupID.split(",");
        for (String group : groupsSplit) {
            String groupPath = group.trim();
            if (!groupPath.isEmpty()) {
                try {
                    // The map key includes the "---viewers" suffix, not the bare group id.
                    groupPath = groupPath + VIEWERS_GROUP_POSTFIX;
                    DatabaseReference databaseReference =
                            FirebaseDatabase
                                    .getInstance()
                                    .getReferenceFromUrl("https://tracker-db.example/" + groupPath);

                    if (databaseReference != null) {
                        databaseReference.removeEventListener(valueEventListenerViewers);
                        databaseReference.addValueEventListener(valueEventListenerViewers);

                        MyPropertiesLib.getInstance().groupsRefsViewers.put(groupPath, databaseReference);
                    }
                } catch (Exception exc) {
                    System.err.println(exc.getLocalizedMessage());
                }
            }
        }
        WriteViewer();
    }

    private void UpdateGPXFilesList() {
        // A request during a running scan only sets the flag instead of starting a second scan.
        if (updatingGPXFilesList) {
            wantUpdateGPXFilesListOnesMore = true;
            return;
        }
        // A missing read permission returns before the busy flag is set, so a later call can still
        // start a scan.
        if (!PermissionUtils.CheckStoragePermissionsRead(this))
            return;

        updatingGPXFilesList = true;

        // updatingGPXFilesList stays true until the scan reports back through
        // onGPXFilesListScanned.
        TrackFileScanner trackFileScanner = new TrackFileScanner(tracksAdapter, this, result -> onGpxFilesListRefreshed((String) result));
        trackFileScanner.execute();
    }

    private void UpdateGPXPath() {
        try {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.colorGPXTrack2);
            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                PolylineOptions options = new PolylineOptions();
                options.jointType(JointType.ROUND);
                options.endCap(new RoundCap());
                options.startCap(new RoundCap());
                options.width(trackWidth);
                options.color(color);
                options.geodesic(true);
                // The old line's points are read before it is removed. The new polyline carries
                // the same points with the current style.
                options.addAll(MyPropertiesLib.getInstance().GPXpath.getPoints());
                MyPropertiesLib.getInstance().GPXpath.remove();
                MyPropertiesLib.getInstance().GPXpath = mMap.addPolyline(options);
            }
            if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                TrackPolyline polyline = new TrackPolyline(osmMap);
                polyline.getOutlinePaint().setStrokeWidth(trackWidth);
                polyline.getOutlinePaint().setColor(color);
                polyline.setGeodesic(true);
                polyline.setPoints(new ArrayList<>(AppState.getInstance().GPXpathOSM.getActualPoints()));
                osmMap.getOverlays().remove(AppState.getInstance().GPXpathOSM);
                // Index 0 puts the track first in the overlay list, so osmdroid draws it beneath
                // the other overlays.
                osmMap.getOverlays().add(0, polyline);
                AppState.getInstance().GPXpathOSM = polyline;
            }
        } catch (Exception exc) {
            System.err.println(exc.getLocalizedMessage());
        }
    }


    /**
     * Needs a list of at least 2 locations. GraphIndex is both the list index and the x value.
     */
    private void UpdateGraphPosition(final int GraphIndex) {
        try {
            if (graph == null || gpxListCur == null || gpxListCur.size() < 2)
                return;

            // Earlier markers are removed first, so each scale holds only the current position's
            // pair. An index outside gpxListCur throws after that removal and is shown as a toast.
            if (psa != null)
                graph.removeSeries(psa);

            if (psa1 != null)
                graph.removeSeries(psa1);

            if (pss != null)
                graph.getSecondScale().removeSeries(pss);

            if (pss1 != null)
                graph.getSecondScale().removeSeries(pss1);

            Location loc = gpxListCur.get(GraphIndex);

            // left Altitude Scale
            psa = new PointsGraphSeries();
            psa.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            psa.setSize(15);
            psa.setShape(PointsGraphSeries.Shape.POINT);
            psa.resetData(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getAltitude())
            });
            graph.addSeries(psa);

            // A second series with a different colour goes on the same altitude point.
            psa1 = new PointsGraphSeries();
            psa1.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            psa1.setSize(10);
            psa1.setShape(PointsGraphSeries.Shape.POINT);
            psa1.resetData(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getAltitude())
            });
            graph.addSeries(psa1);

            // right Speed Scale
            pss = new PointsGraphSeries();
            pss.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
            pss.setSize(15);
            pss.setShape(PointsGraphSeries.Shape.POINT);
            pss.resetData(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getSpeed())
            });
            graph.getSecondScale().addSeries(pss);

            // The same colour pairing is used for the speed point on the second scale.
            pss1 = new PointsGraphSeries();
            pss1.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            pss1.setSize(10);
            pss1.setShape(PointsGraphSeries.Shape.POINT);
            pss1.resetData(new DataPoint[]{
                    new DataPoint(GraphIndex, loc.getSpeed())
            });
            graph.getSecondScale().addSeries(pss1);
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }
    }

    /**
     * Draws the distance label and connecting line between marker1 and marker2.
     * While the screen is off it only records that an update is pending and draws nothing.
     */
    private void UpdateLineBetweenMarkers() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            wantUpdateLineBetweenMarkers = true;
            return;
        } else {
            wantUpdateLineBetweenMarkers = false;
        }
        try {
            if (marker1 != null && marker2 != null) {
                // The same marker chosen twice has no distance to show, so the label and line are
                // hidden.
                if (marker1 == marker2) {
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(false);
                    }
                    if (distanceLine != null) {
                        distanceLine.setVisible(false);
                    }
                    return;
                }
                float[] results = new float[1];
                // results[0] is the distance in meters.
                Location.distanceBetween(marker1.getPosition().latitude, marker1.getPosition().longitude, marker2.getPosition().latitude, marker2.getPosition().longitude, results);
                // Points 5 m apart or closer are treated as the same spot, and the label and line
                // are hidden.
                if (results[0] > 5) {
                    String distance = Utils.distanceText(results[0], MyPropertiesLib.getInstance().units == 1, this);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(marker1.getPosition());
                    builder.include(marker2.getPosition());
                    LatLng center = builder.build().getCenter();

                    BitmapDescriptor bitmapDescriptor = Utils.DrawTextToBitmapDescriptor(distance, 9, iconSize, Color.RED, displayDensity);

                    // The label is turned to follow the line, using raw degree differences. For
                    // marker1 at (0,0) and marker2 at (1,1): (0-1)/(1-0) = -1, atan gives
                    // -45°.
                    // Because atan stays within -90°..90°, the text is never upside down. Equal
                    // longitudes give ±Infinity and so ±90°.
                    float angle = (float) Math.toDegrees(Math.atan((marker1.getPosition().latitude - marker2.getPosition().latitude) / (marker2.getPosition().longitude - marker1.getPosition().longitude)));

                    // The label marker and the line are created once, then moved and updated on
                    // later calls.
                    if (distanceMarker == null) {
                        MarkerOptions labelOptions = new MarkerOptions()
                                .position(center)
                                .icon(bitmapDescriptor)
                                .anchor(0.5f, 0.7f)
                                .rotation(angle)
                                .flat(true)
                                .zIndex(10000); // Higher zIndex value draws the marker on top of the other
                        distanceMarker = mMap.addMarker(labelOptions);
                    } else {
                        distanceMarker.setIcon(bitmapDescriptor);
                        distanceMarker.setPosition(center);
                        distanceMarker.setRotation(angle);
                    }
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(true);
                        // A null tag makes UpdateMarkerInfoWindowAnchorOSM skip the marker, so the
                        // distance label never gets an info-window anchor.
                        distanceMarker.setTag(null);
                    }
                    // The center is a middle vertex so the line passes under the label.
                    List<LatLng> points = new ArrayList<>();
                    // add the latlngs in the same order as displayed on the polyline
                    try {
                        points.add(marker1.getPosition());
                        points.add(center);
                        points.add(marker2.getPosition());
                        if (distanceLine == null) {
                            PolylineOptions polylineOptions = new
                                    PolylineOptions();
                            polylineOptions.addAll(points);
                            polylineOptions.width(3);
                            polylineOptions.color(Color.RED);
                            distanceLine = mMap.addPolyline(polylineOptions);
                        } else {
                            distanceLine.setPoints(points);
                        }
                        if (distanceLine != null) {
                            distanceLine.setVisible(true);
                        }

                    } catch (Exception ex) {
                        System.err.println(ex.getLocalizedMessage());
                    }
                } else {
                    if (distanceMarker != null) {
                        distanceMarker.setVisible(false);
                    }
                    if (distanceLine != null) {
                        distanceLine.setVisible(false);
                    }
                }
            } else {
                if (distanceMarker != null) {
                    distanceMarker.setVisible(false);
                }
                if (distanceLine != null) {
                    distanceLine.setVisible(false);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * osmdroid twin of UpdateLineBetweenMarkers, following the same rules for screen-off,
     * same-marker and 5 m.
     */
    private void UpdateLineBetweenMarkersOSM() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            wantUpdateLineBetweenMarkers = true;
            return;
        } else {
            wantUpdateLineBetweenMarkers = false;
        }
        try {
            if (marker1OSM != null && marker2OSM != null) {
                if (marker1OSM == marker2OSM) {
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(false);
                    }
                    if (distanceLineOSM != null) {
                        distanceLineOSM.setVisible(false);
                    }
                    return;
                }
                float[] results = new float[1];
                Location.distanceBetween(marker1OSM.getPosition().getLatitude(), marker1OSM.getPosition().getLongitude(), marker2OSM.getPosition().getLatitude(), marker2OSM.getPosition().getLongitude(), results);
                if (results[0] > 5) {
                    String distance = Utils.distanceText(results[0], MyPropertiesLib.getInstance().units == 1, this);
                    // Google's LatLngBounds is used only to compute the midpoint of the two OSM
                    // positions.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(marker1OSM.getPosition().getLatitude(), marker1OSM.getPosition().getLongitude()));
                    builder.include(new LatLng(marker2OSM.getPosition().getLatitude(), marker2OSM.getPosition().getLongitude()));
                    LatLng center = builder.build().getCenter();

                    // osmdroid markers take a Drawable, so a plain Bitmap is drawn here instead of
                    // a BitmapDescriptor.
                    Bitmap bitmap = Utils.DrawTextToBitmap(distance, 9, iconSize, Color.RED, displayDensity);

                    float angle = (float) Math.toDegrees(Math.atan((marker1OSM.getPosition().getLatitude() - marker2OSM.getPosition().getLatitude()) / (marker2OSM.getPosition().getLongitude() - marker1OSM.getPosition().getLongitude())));

                    if (distanceMarkerOSM == null) {
                        MarkerOptions labelOptions = new MarkerOptions()
                                .position(center)
                                .anchor(0.5f, 0.7f)
                                .rotation(angle)
                                .flat(true)
                                .zIndex(10000); // Higher zIndex value draws the marker on top of the other
                        distanceMarkerOSM = new TrackMarker(osmMap, labelOptions, new BitmapDrawable(getResources(), bitmap), this);
                        // Inserting at index 0 puts the overlay first in osmdroid's draw order,
                        // which draws it beneath overlays added later.
                        osmMap.getOverlays().add(0, distanceMarkerOSM);
                    } else {
                        distanceMarkerOSM.setIcon(new BitmapDrawable(getResources(), bitmap));
                        distanceMarkerOSM.setPosition(new GeoPoint(center.latitude, center.longitude));
                        distanceMarkerOSM.setRotation(angle);
                    }
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(true);
                        distanceMarkerOSM.setTag(null);
                    }
                    List<GeoPoint> points = new ArrayList<>();
                    // add the latlngs in the same order as displayed on the polyline
                    try {
                        points.add(marker1OSM.getPosition());
                        points.add(new GeoPoint(center.latitude, center.longitude));
                        points.add(marker2OSM.getPosition());
                        if (distanceLineOSM == null) {
                            distanceLineOSM = new TrackPolyline(osmMap);
                            distanceLineOSM.setPoints(points);
                            distanceLineOSM.getOutlinePaint().setStrokeWidth(3);
                            distanceLineOSM.getOutlinePaint().setColor(Color.RED);
                            osmMap.getOverlays().add(0, distanceLineOSM);
                        } else {
                            distanceLineOSM.setPoints(points);
                        }
                        if (distanceLineOSM != null) {
                            distanceLineOSM.setVisible(true);
                        }

                    } catch (Exception ex) {
                        System.err.println(ex.getLocalizedMessage());
                    }
                } else {
                    if (distanceMarkerOSM != null) {
                        distanceMarkerOSM.setVisible(false);
                    }
                    if (distanceLineOSM != null) {
                        distanceLineOSM.setVisible(false);
                    }
                }

            } else {
                if (distanceMarkerOSM != null) {
                    distanceMarkerOSM.setVisible(false);
                }
                if (distanceLineOSM != null) {
                    distanceLineOSM.setVisible(false);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Applies a map style for map types 7, 6 and 5, and the default style for all other types. It
     * then sets the info-window layout and recolors the on-screen text to suit the map type. The
     * text views and scale bar are recolored even when mMap is null.
     */
    private void UpdateInfoWindowStyle() {
        if (mMap != null) {
            try {
                if (MyPropertiesLib.getInstance().mapType == 7) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_blue));
                } else if (MyPropertiesLib.getInstance().mapType == 6) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
                } else if (MyPropertiesLib.getInstance().mapType == 5) {
                    mMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_bluish));
                } else {
                    mMap.setMapStyle(null);
                }
            } catch (Resources.NotFoundException e) {
                System.err.println(e.getLocalizedMessage());
            }
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(@NonNull Marker marker) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);

                    LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view;
                    // Map types 1, 3, 6 and 7 use the custom_infowindow2 layout, and every other
                    // type uses custom_infowindow.
                    if (MyPropertiesLib.getInstance().mapType == 1 || MyPropertiesLib.getInstance().mapType == 3 || MyPropertiesLib.getInstance().mapType == 6 || MyPropertiesLib.getInstance().mapType == 7) {
                        view = inflater.inflate(R.layout.custom_infowindow2, null);
                    } else {
                        view = inflater.inflate(R.layout.custom_infowindow, null);
                    }

                    TextView title = view.findViewById(R.id.title);
                    title.setText(marker.getTitle());
                    TextView snippet = view.findViewById(R.id.snippet);
                    snippet.setText(marker.getSnippet());
                    return view;
                }

                @Override
                public View getInfoContents(@NonNull Marker marker) {
                    // getInfoWindow always returns a view, so this method is not used for drawing.
                    return null;
                }
            });
        }

        int textColor = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
        int textShadowColor = Utils.GetShadowTextColor(this, MyPropertiesLib.getInstance().mapType);

        if (statusTextView != null) {
            statusTextView.setTextColor(textColor);
            statusTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (groupTextView != null) {
            groupTextView.setTextColor(textColor);
            groupTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (groupTextViewTitle != null) {
            groupTextViewTitle.setTextColor(textColor);
            groupTextViewTitle.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (speedTextView != null) {
            speedTextView.setTextColor(textColor);
            speedTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (satellitesTextView != null) {
            satellitesTextView.setTextColor(textColor);
            satellitesTextView.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (speedTextViewUnits != null) {
            speedTextViewUnits.setTextColor(textColor);
            speedTextViewUnits.setShadowLayer(1.5f, -1, 1, textShadowColor);
        }

        if (mScaleBar != null) {
            mScaleBar.setColor(textColor);
            final int width = getResources().getDisplayMetrics().widthPixels;
            final int height = getResources().getDisplayMetrics().heightPixels;
            // The scale bar is vertical in portrait (width < height).
            mScaleBar.setIsVetical(width < height);
        }
    }

    /**
     * Clears the map first, so calling this again redraws every track instead of drawing
     * duplicates.
     */
    private void UpdateLoadedGPXTracks() {
        ClearTracksDataFromMap();
        for (Map.Entry<String, List<Location>> entry : MyPropertiesLib.getInstance().GPXtracksList.entrySet()) {
            final List<Location> value = entry.getValue();
            // Drops the last extension only, so "ride.gpx" becomes "ride" and "a.b.gpx" becomes
            // "a.b". A name with no dot stays unchanged.
            final String cleanName = entry.getKey().replaceFirst("[.][^.]+$", "");
            DrawGPXTrack(cleanName, value, false);
        }
        // The clear button stays enabled while either the Google or the OSM track collection is
        // non-empty.
        SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);
    }

    /**
     * Re-adds KMZ ground overlays, but only when Google Maps is active.
     */
    private void UpdateLoadedKMZOverlays() {
        if (AppState.getInstance().KMZOverlaysDatas != null) {
            for (int i = 0; i < AppState.getInstance().KMZOverlaysDatas.size(); i++) {
                OverlayData overlayData;
                overlayData = AppState.getInstance().KMZOverlaysDatas.get(i);

                if (overlayData != null && MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    GroundOverlay groundOverlay;
                    // With 4 or more points, point 0 is taken as a corner, with 0→1 as the width
                    // edge and 0→3 as the height edge. The image is placed at the centroid,
                    // rotated by the 0→3 bearing, and drawn fully opaque (transparency 0).
                    if (overlayData.points != null && overlayData.points.size() > 3) {
                        LatLng center = GeoUtils.computeCentroid(overlayData.points);
                        double width = GeoUtils.distance(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(1).latitude, overlayData.points.get(1).longitude);
                        double height = GeoUtils.distance(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(3).latitude, overlayData.points.get(3).longitude);
                        double bearing = GeoUtils.bearing(overlayData.points.get(0).latitude, overlayData.points.get(0).longitude, overlayData.points.get(3).latitude, overlayData.points.get(3).longitude);
                        groundOverlay = mMap.addGroundOverlay(
                                new GroundOverlayOptions()
                                        .image(overlayData.image)
                                        .position(center, (float) width, (float) height)
                                        .bearing((float) bearing)
                                        .transparency(0));
                    } else {
                        groundOverlay = mMap.addGroundOverlay(
                                new GroundOverlayOptions()
                                        .image(overlayData.image)
                                        .positionFromBounds(overlayData.bounds)
                                        .transparency(overlayData.transparency));
                    }
                    // KMZOverlays must have a slot at every index of KMZOverlaysDatas. Slots for
                    // skipped entries keep their previous value.
                    AppState.getInstance().KMZOverlays.set(i, groundOverlay);
                }
            }
        }
    }

    private void UpdateMapPadding() {
        if (mMap != null) {
            final ImageButton settingsBtn = findViewById(R.id.settingsButton);
            SetFocusToSettings();
            // The top padding equals the settings button height, so the map's controls and camera
            // center sit below the button.
            final int topPadding = settingsBtn.getLayoutParams().height;
            mMap.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Moves the info-window anchor around a circle of radius 0.3 centered at (0.5, 0.5), turning
     * opposite to the marker's rotation. At rotation 0 the anchor is (0.5, 0.2). At rotation 90 it
     * is (0.2, 0.5). Untagged markers are left alone.
     */
    private void UpdateMarkerInfoWindowAnchorOSM(TrackMarker marker) {
        if (marker == null || marker.getTag() == null) {
            return;
        }

        float rotation = -marker.getRotation() + 0f;
        double rotationRad = rotation * Math.PI / 180.0;
        double pointX = 0.5;
        double pointY = -0.5;
        double radius = 0.3;
        pointX = pointX + (radius * Math.sin(rotationRad));
        pointY = -(pointY + (radius * Math.cos(rotationRad)));
        marker.setInfoWindowAnchor((float) pointX, (float) pointY);
    }

    private void UpdateNotificationBeacon() {
        if (MyPropertiesLib.getInstance().isBeaconOn) {
            ShowNotificationBeacon();
        } else {
            HideNotificationBeacon();
        }
    }
    /**
     * The record notification is shown exactly while a GPX file path is set.
     */
    private void UpdateNotificationRecord() {
        if (MyPropertiesLib.getInstance().gpxFilePath != null) {
            ShowNotificationRecord();
        } else {
            HideNotificationRecord();
        }
    }

    /**
     * Refreshes the record notification text only while the screen is off, a builder exists and
     * the recording text is non-empty.
     */
    private void UpdateNotificationRecordText() {
        if(AppState.getInstance().mBuilder == null || MyPropertiesLib.getInstance().recordingStr == null || MyPropertiesLib.getInstance().recordingStr.isEmpty() || MyPropertiesLib.getInstance().isScreenOn) {
            return;
        }
        try {
            String notificationText = MyPropertiesLib.getInstance().recordingStr;
            // Removes the "recording" label, all spaces and line breaks, which leaves only the
            // compact recording figures.
            notificationText = notificationText.replace(getString(R.string.recording), "");
            notificationText = notificationText.replaceAll(" ", "");
            notificationText = notificationText.replaceAll(System.lineSeparator(), "");
            // From Android O on, beacon sharing is appended when recording is also active, and
            // otherwise replaces the text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (MyPropertiesLib.getInstance().isBeaconOn && MyPropertiesLib.getInstance().gpxFilePath != null) {
                    notificationText += System.lineSeparator() + getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                } else if (MyPropertiesLib.getInstance().isBeaconOn) {
                    notificationText = getString(R.string.sharing_location, MyPropertiesLib.getInstance().CurrentGroupID);
                }
            }
            AppState.getInstance().mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
            AppState.getInstance().mBuilder.setContentText(notificationText);
            AppState.getInstance().mBuilder.setOngoing(true);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_RECORD_ID, AppState.getInstance().mBuilder.build());
            }
        }catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    
    private void UpdatePathes() {
        Iterator<Map.Entry<String, Polyline>> it = MyPropertiesLib.getInstance().pathes
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Polyline> pair = it.next();
            // Failures are caught per entry, so one bad track only logs and the rest are still
            // redrawn.
            try {
                String deviceID = pair.getKey();
                Polyline line = pair.getValue();
                int color = Color.BLUE;
                if (!CurrentDeviceID.equalsIgnoreCase(deviceID)) {
                    color = Utils.GetColorFromID(appContext, deviceID,
                            CurrentDeviceID);
                }
                // Width and colour are applied by building a new polyline from the old points,
                // then removing the old one. The own device is drawn blue and every other device
                // gets a colour derived from its ID.
                PolylineOptions opts = new PolylineOptions();
                opts.width(7f);
                opts.color(color);
                opts.addAll(line.getPoints());
                line.remove();
                // The new polyline replaces the old one under the same device key, so the map
                // keeps exactly one line per device and the removed line is never referenced
                // again.
                MyPropertiesLib.getInstance().pathes.put(deviceID, mMap.addPolyline(opts));
            } catch (Exception ex) {
                System.err.println(ex.getLocalizedMessage());
            }
        }

        if (!MyPropertiesLib.getInstance().IsOSM()) {
            return;
        }

        if (osmMap != null) {
            Iterator<Map.Entry<String, TrackPolyline>> pathes = AppState.getInstance().pathesOSM
                    .entrySet().iterator();
            while (pathes.hasNext()) {
                Map.Entry<String, TrackPolyline> pair = pathes.next();
                try {
                    String deviceID = pair.getKey();
                    TrackPolyline line = pair.getValue();
                    int color = Color.BLUE;
                    if (!CurrentDeviceID.equalsIgnoreCase(deviceID)) {
                        color = Utils.GetColorFromID(appContext, deviceID,
                                CurrentDeviceID);
                    }
                    TrackPolyline rebuiltLine = new TrackPolyline(osmMap);
                    rebuiltLine.getOutlinePaint().setStrokeWidth(7f);
                    rebuiltLine.getOutlinePaint().setColor(color);
                    // The points are copied into a new list so the new line does not share the old
                    // line's list.
                    rebuiltLine.setPoints(new ArrayList<>(line.getActualPoints()));
                    osmMap.getOverlays().remove(line);
                    // Index 0 puts the rebuilt track first in the overlay list, so osmdroid draws
                    // it before, and therefore beneath, markers and other overlays.
                    osmMap.getOverlays().add(0, rebuiltLine);
                    AppState.getInstance().pathesOSM.put(deviceID, rebuiltLine);
                } catch (Exception ex) {
                    System.err.println(ex.getLocalizedMessage());
                }
            }
        }
    }

    private void UpdatePublicGroupList() {
        // The contains check keeps "Public Group" from being added twice on repeated calls.
        if (!AutoCompletePreference.PUBLICGROUPS.contains(PUBLIC_GROUP)) {
            AutoCompletePreference.PUBLICGROUPS.add(PUBLIC_GROUP);
        }
    }

    private void UpdatePurchases(
            BillingResult billingResult,
            List<Purchase> list) {
        // A null result, a non-OK response code or a null list ends here silently. Otherwise
        // purchases are handled in list order.
        if (billingResult == null) {
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        if (list == null) {
            return;
        }
        for (Purchase purchase : list) {
            handlePurchase(purchase);
        }
    }

    private void UpdateRecordBtnState() {
        // A non-null GPX path means a recording is in progress. recordingStr is set only while
        // recording and cleared otherwise.
        if (MyPropertiesLib.getInstance().gpxFilePath != null) {
            if (startStopRec != null) {
                startStopRec.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_stop_record, null),
                        null, null);

                startStopRec
                        .setText(getResources().getString(R.string.finishRecording));
            }
            if (recordImageView != null) {
                recordImageView.setVisibility(View.VISIBLE);
            }
            MyPropertiesLib.getInstance().recordingStr = getString(R.string.recording);

        } else {
            if (startStopRec != null) {
                startStopRec.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_start_record, null),
                        null, null);
                startStopRec
                        .setText(getResources().getString(R.string.startRecording));
            }
            if (recordImageView != null) {
                recordImageView.setVisibility(View.GONE);
            }
            MyPropertiesLib.getInstance().recordingStr=null;
        }
        // This runs last so the notification reads the recordingStr that was just set.
        UpdateNotificationRecord();
    }

    /**
     * Looks up the current track in the shared storage to update the share button.
     */
    private void UpdateShareTrackBtnCheckedState() {
        if (currentTrackPath.isEmpty()) {
            return;
        }
        try {
            String group = Utils.GetFirstGroup();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // For example, group "G" and path "/x/ride.gpx" give "Tracks/G/ride.gpx".
            String filePath = "Tracks/" + group + "/"
                    + Uri.fromFile(new File(currentTrackPath)).getLastPathSegment();
            StorageReference ref = storageRef.child(filePath);
            // A successful metadata read means the file exists in shared storage. A failure is
            // treated as "not shared" and changes nothing.
            ref.getMetadata()
                    .addOnSuccessListener(storageMetadata -> onShareTrackDataLoaded(storageMetadata))
                    .addOnFailureListener(exception -> {
                        // the track is not shared
                    });
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateShareTrackButtonState() {
        if (shareTrackSwitch == null) {
            return;
        }
        try {
            // get track location
            if (!AppState.getInstance().msm
                    || AppState.getInstance().sharedTracksAvailable) {
                if (graph != null && gpxListCur != null) {
                    currentTrackPath = tracksAdapter
                            .GetTrackPathInListByName(graph.getTitle());
                } else {
                    currentTrackPath = "";
                }
            } else {
                currentTrackPath = "";
            }
            boolean isLocal = currentTrackPath
                    .startsWith(getApplicationContext().getCacheDir().getPath());
            // Sharing is possible only for a known track outside the cache directory, and only
            // while the network is up.
            boolean enabled = !currentTrackPath.isEmpty() && !isLocal
                    && isNetConnected;
            shareTrackSwitch.setEnabled(enabled);
            // The flag is true only while the switch is changed here, which separates this change
            // from a user tap.
            shareBtnSelection = true;
            // A track under the cache directory is shown as checked. The metadata lookup below may
            // later update the switch for remote tracks.
            shareTrackSwitch.setChecked(isLocal);
            shareBtnSelection = false;
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        UpdateShareTrackBtnCheckedState();
    }

    private void UpdateSelfMarker(LatLng position,
                                  float accuracy,
                                  int rotation,
                                  float speed,
                                  int altitude,
                                  boolean forceShow,
                                  float heading) {
        // With the screen off or no position, the update is only flagged as pending so it can be
        // applied later.
        if (!MyPropertiesLib.getInstance().isScreenOn || position == null) {
            wantUpdateSelfMarker = true;
            return;
        }
        wantUpdateSelfMarker = false;
        try {
            String text = Utils.GetSnippetTextSelf(this,
                    speed,
                    altitude,
                    rotation);
            MarkerOptions markerOptions;
            if (MyPropertiesLib.getInstance().IsOSM() && (osmMap != null)) {
                // The accuracy radius is capped, so 2500 becomes 1000.
                if (accuracy > 1000)
                    accuracy = 1000;
                // Circles
                TrackPolyline accuracyCircle = null;// get current
                if (accuracyCirclesOSM.containsKey(CurrentDeviceID)) {
                    accuracyCircle = accuracyCirclesOSM.get(CurrentDeviceID);
                }
                // A circle is drawn only when this device has none yet. An existing circle is
                // handed to the mover so it follows the marker.
                if (accuracyCircle == null) {
                    DrawCircleOSM(CurrentDeviceID, position, accuracy);
                }
                GeoPoint geoPosition = new GeoPoint(
                        position.latitude,
                        position.longitude
                );
                if (selfMarkerOSM != null) {
                    moveMarkerOSM(selfMarkerOSM, position.latitude, position.longitude, accuracy, accuracyCircle);
                    // A rotation of 0 is treated as "no heading", so the marker keeps its last
                    // rotation.
                    if (rotation != 0) {
                        rotateMarkerOSM(selfMarkerOSM, rotation);
                    }

                    selfMarkerOSM.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                } else {
                    if (myLocationButton != null) {
                        myLocationButton.setVisibility(View.VISIBLE);
                    }
                    selfMarkerOSM = new TrackMarker(osmMap, this);
                    selfMarkerOSM.setPosition(geoPosition);
                    selfMarkerOSM.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                    selfMarkerOSM.setRotation(rotation);
                    selfMarkerOSM.setSnippet(text);
                    selfMarkerOSM.setIcon(ResourcesCompat.getDrawable(appContext.getResources(), R.mipmap.ic_selfpos, null));
                    selfMarkerOSM.setAnchor(0.5f, 0.5f);
                    selfMarkerOSM.setFlat(true);
                    selfMarkerOSM.setAlpha(1.0f);
                    selfMarkerOSM.setTag(MyPropertiesLib.getInstance().CurrentGroupID);
                    UpdateMarkerInfoWindowAnchorOSM(selfMarkerOSM);
                    osmMap.getOverlays().add(selfMarkerOSM);
                    // The camera jumps to the first fix only when no GPX file is loaded and the
                    // caller forces it. It also counts as an interaction.
                    if ((loadGPXFile == null) && forceShow) {
                        AnimateCameraOSM(position, 14.0f);
                        lastInteractTime = System.currentTimeMillis();
                    }
                }
            }
            // This check does not exclude the OSM branch above, so both maps are updated when both
            // flags hold.
            if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                if (accuracy > 1000)
                    accuracy = 1000;
                // Circles
                Circle accuracyCircle = null;// get current
                if (accuracyCircles.containsKey(CurrentDeviceID)) {
                    accuracyCircle = accuracyCircles.get(CurrentDeviceID);
                }
                if (accuracyCircle == null) {
                    DrawCircle(CurrentDeviceID, position, accuracy);
                }
                if (selfMarker != null) {
                    MarkerMover.moveMarker(selfMarker, position.latitude, position.longitude, accuracy, accuracyCircle);
                    if (rotation != 0) {
                        MarkerRotator.rotateMarker(selfMarker, rotation, appContext, cameraBearing);
                    }

                    selfMarker.setTitle(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]");
                } else {
                    if (myLocationButton != null) {
                        myLocationButton.setVisibility(View.VISIBLE);
                    }
                    markerOptions = new MarkerOptions().position(position)
                            .title(getApplicationContext().getResources().getString(R.string.iam) + " [" + CurrentDeviceName + "]")
                            .snippet(text)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_selfpos))
                            .alpha(1.0f)
                            .anchor(0.5f, 0.5f)
                            .rotation(rotation)
                            .flat(true)
                            .zIndex(minutesToShow + 1);
                    selfMarker = mMap.addMarker(markerOptions);
                    if (selfMarker != null) {
                        selfMarker.setTag(MyPropertiesLib.getInstance().CurrentGroupID);
                        Utils.UpdateMarkerInfoWindowAnchor(selfMarker, cameraBearing);
                    }
                    if ((loadGPXFile == null) && forceShow) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position,
                                11.0f));
                        lastInteractTime = System.currentTimeMillis();
                    }
                }
            }
            if ((speedTextView != null) && MyPropertiesLib.getInstance().isScreenOn) {
                View speedImageView = findViewById(R.id.speedImageView);
                speedImageView.setVisibility(View.VISIBLE);
                String speedText = Utils.speedTextNoVal(speed,
                        MyPropertiesLib.getInstance().units == 1);
                speedTextView.setText(speedText);
                // A units value of 1 selects miles per hour. Any other value selects km/h.
                if (MyPropertiesLib.getInstance().units == 1) {
                    speedTextViewUnits.setText(getResources().getString(R.string.milesh));
                } else {
                    speedTextViewUnits.setText(getResources().getString(R.string.kmh));
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateSensorManager() {
        // The sensor and its listener are created once. Later calls only pass the current screen,
        // speed and GPS heading state.
        if (azimuthSensor == null) {
            azimuthSensor = new AzimuthSensor(appContext);
            azimuthSensor.setAzimuthChangedEventListener(azimuth -> onSensorAzimuthChanged(azimuth));
        }
        azimuthSensor.UpdateSensorManager(MyPropertiesLib.getInstance().isScreenOn,
                MyPropertiesLib.getInstance().selfSpeed,
                MyPropertiesLib.getInstance().selfGPSRotation);
    }

    private void UpdateStatusText() {
        if (!MyPropertiesLib.getInstance().isScreenOn) {
            return;
        }
        try {
            String text = "";
            boolean isTV = MyPropertiesLib.getInstance().isTV;
            if (!isNetConnected) {
                text += getResources().getString(R.string.no_internet);
            }
            // On TV there is no GPS waiting line or tile line, and the GPS status layout stays
            // hidden.
            if (!isTV && !isGPSConnected) {
                // Messages are joined with newlines, with no leading newline before the first one.
                if (!text.isEmpty()) {
                    text += "\n";
                }
                text += getResources().getString(R.string.waiting_for_gps)
                        + "(" + satellitesInFix + "/" + satellites + ")";
            }
            if (!isTV) {
                if (MyPropertiesLib.getInstance().IsOSM()) {
                    // Tile progress is checked only when the zoom is not above the value read from
                    // the tile provider. Finished and total counts that differ mean tiles are
                    // still loading.
                    if (osmMap != null
                            && osmMap.getZoomLevelDouble() <= osmMap
                            .getTileProvider().getTileSource().getMaximumZoomLevel()) {
                        TileStates tileStates = osmMap.getOverlayManager().getTilesOverlay().getTileStates();
                        int currentTasksFinished = tileStates.getUpToDate();
                        int totalNumberOfTilesToDownload = tileStates.getTotal();

                        if (currentTasksFinished != totalNumberOfTilesToDownload) {
                            if (!text.isEmpty()) {
                                text += "\n";
                            }
                            text += getResources().getString(R.string.load_tiles);
                        }
                    }
                }
            }

            if (isGPSConnected && !MyPropertiesLib.getInstance().isTV) {
                findViewById(R.id.gpsStatusLayout)
                        .setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.gpsStatusLayout).setVisibility(View.GONE);
            }

            statusTextView.setText(text);
            // An empty status hides the view instead of showing a blank line.
            int visible = (text.isEmpty()) ? View.GONE : View.VISIBLE;
            statusTextView.setVisibility(visible);

            groupTextView.setText(MyPropertiesLib.getInstance().CurrentGroupID);

        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    private void UpdateStatusTextCap() {
        try {
            // A missing view throws here, and the exception is only logged.
            statusTextViewCap.setText("v4.7.19");
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

	/**
	 * Applies one preference value by key, matched case-insensitively. An empty or unparsable
	 * value falls back to the default for that key. While initialization is true, values are only
	 * stored, with no redraw and no send to wear. A null value returns before the status text is
	 * updated.
	 */
	private void UpdateStringSettings(String key, String value) {
		if (value == null)
			return;

		if (key.equalsIgnoreCase("marker_type")) {
			if (!value.isEmpty()) {
				try {
					int markerType = Integer.parseInt(value);

					if (markerType != MyPropertiesLib.getInstance().markerType){
						LogEvent(key, markerType);
						MyPropertiesLib.getInstance().markerType = markerType;
						// Reload all the markers
						if (!initialization) {
							// clear existing markers
							ClearMap();
							RedrawAll();
						}
					}
				} catch (NumberFormatException e) {
					MyPropertiesLib.getInstance().markerType = Integer.parseInt(MyPropertiesLib.getInstance().default_marker_type);
				}
			} else {
				MyPropertiesLib.getInstance().markerType = Integer.parseInt(MyPropertiesLib.getInstance().default_marker_type);
			}
		}


		if (key.equalsIgnoreCase("icon_color")) {
			if (!value.isEmpty()) {
				try {
					int ic = Integer.parseInt(value);

					if (ic != iconColorInd){
						LogEvent(key, ic);
						iconColorInd = ic;
						// Reload all the markers
						if (!initialization) {
							// clear existing markers
							ClearMap();
							RedrawAll();
						}
					}
				} catch (NumberFormatException e) {
					iconColorInd = 0;
				}
			} else {
				iconColorInd = 0;
			}
		}

		// icon_text_color
		if (key.equalsIgnoreCase("icon_text_color")) {
			if (!value.isEmpty()) {
				try {
					int ic = Integer.parseInt(value);

					if (ic != textColorInd){
						LogEvent(key, ic);
						textColorInd = ic;
					}
				} catch (NumberFormatException e) {
					textColorInd = 0;
				}
			} else {
				textColorInd = 0;
			}
		}

		// markers_text_color
		if (key.equalsIgnoreCase("markers_text_color")) {
			if (!value.isEmpty()) {
				try {
					int ic = Integer.parseInt(value);

					if (ic != MyPropertiesLib.getInstance().markersTextColorInd){
						LogEvent(key, ic);
						MyPropertiesLib.getInstance().markersTextColorInd = ic;
						// Reload all the markers
						if (!initialization) {
							// clear existing markers
							ClearMap();
							RedrawAll();

							Utils.ReadSharedPreferencesAndSendToWear(this);
						}
					}
				} catch (NumberFormatException e) {
					MyPropertiesLib.getInstance().markersTextColorInd = Integer.parseInt(MyPropertiesLib.getInstance().default_markers_text_color);
				}
			} else {
				MyPropertiesLib.getInstance().markersTextColorInd = Integer.parseInt(MyPropertiesLib.getInstance().default_markers_text_color);
			}
		}


		if (key.equalsIgnoreCase("map_type")) {
			if (!value.isEmpty()) {
				try {
					int mapType = Integer.parseInt(value);

					// The stored value is compared before clamping, so an out-of-range number that
					// clamps to the current default still counts as a change and triggers a
					// redraw.
					if (mapType != MyPropertiesLib.getInstance().mapType || forceMapTypeUpdate) {
						LogEvent(key, mapType);
						MyPropertiesLib.getInstance().mapType = mapType;
						if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
							// Update the map type
							if (MyPropertiesLib.getInstance().mapType > 7) {
								MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
							}

							if (mMap != null){
								// Values 0..4 are passed straight to setMapType; 5..7 are kept in
								// the properties but shown as a normal map, so a stored 6 displays
								// MAP_TYPE_NORMAL.
								if (MyPropertiesLib.getInstance().mapType < 5){
									mMap.setMapType(MyPropertiesLib.getInstance().mapType);
								}else { // types above the Google Maps ones fall back to the normal map type
									mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
								}
							}
						} else { // OSM maps is working
							// Update the map type
							if (MyPropertiesLib.getInstance().mapType > 5){
								MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
							}

							if (osmMap != null) {
								TrackInfoWindow.closeAllInfoWindowsOn(osmMap);

								// Only 1..5 select a tile source; any other value leaves the
								// current tiles in place.
								if (MyPropertiesLib.getInstance().mapType == 1) {
									osmMap.setTileSource(TileSourceFactory.MAPNIK);
								} else if (MyPropertiesLib.getInstance().mapType == 2) {
									osmMap.setTileSource(TileSourceFactory.OpenTopo);
								} else if (MyPropertiesLib.getInstance().mapType == 3) {
									osmMap.setTileSource(TileSourceFactory.USGS_SAT);
								} else if (MyPropertiesLib.getInstance().mapType == 4) {
									osmMap.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
								} else if (MyPropertiesLib.getInstance().mapType == 5) {
									osmMap.setTileSource(TileSourceFactory.WIKIMEDIA);
								}
							}


						}

						// Reload all the markers
						if (!initialization) {

							// clear existing markers
							ClearMap();
							RedrawAll();

							UpdateInfoWindowStyle();

							if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
								// Save the state
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
								// Only a Google base writes back the clamped type, with commit so
								// the value is stored before it is read again for wear.
								editor.putString("map_type", Integer.toString(MyPropertiesLib.getInstance().mapType)); // save the mapType
								editor.commit();
								//Force send data to wear
								Utils.ReadSharedPreferencesAndSendToWear(this);
							}
						}
					}
				} catch (NumberFormatException e) {
					MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
				}
			} else {
				MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
			}
			// The force flag is cleared after every map_type pass, including empty or unparsable
			// values, so it only ever covers the one call made from map_base.
			forceMapTypeUpdate = false;
		}

		if (key.equalsIgnoreCase("map_base")) {
			if (!value.isEmpty()) {
				try {
					int mapBase = Integer.parseInt(value);
					if (mapBase != MyPropertiesLib.getInstance().mapBase) {
						LogEvent(key, mapBase);
						ClearKMZ();
						MyPropertiesLib.getInstance().mapBase = mapBase;
						if (MyPropertiesLib.getInstance().IsGoogleMaps()) { // google map base
							osmMap.setVisibility(View.GONE); // Hide the OSM maps
							View MapView = findViewById(R.id.map);
							if (MapView != null) {
								MapView.setVisibility(View.VISIBLE);
							}
							if (MyPropertiesLib.getInstance().mapType > 7){
								// Set the map type to default one
								MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
							}

						} else { // if OSM maps is base map
							osmMap.setVisibility(View.VISIBLE);
							View MapView = findViewById(R.id.map);
							if (MapView != null) {
								MapView.setVisibility(View.GONE);
							}
							if (MyPropertiesLib.getInstance().isTV){
								// We need a show the OSMZoomCntrl
								View tvOSMZoomCtrl = findViewById(R.id.tvOSMZoomCtrl);
								if (tvOSMZoomCtrl != null) {
									tvOSMZoomCtrl.setVisibility(View.VISIBLE);
								}
							}

							if (MyPropertiesLib.getInstance().mapType > 5){
								// Set the map type to default one
								MyPropertiesLib.getInstance().mapType = Integer.parseInt(MyPropertiesLib.getInstance().default_map_type);
							}

						}
						// Forcing the update makes the recursive map_type call below reapply the
						// current type to the newly shown map even when the number is unchanged;
						// that call also clamps the range and redraws.
						forceMapTypeUpdate = true;
						// And now update the maptype
						UpdateStringSettings("map_type", Integer.toString(MyPropertiesLib.getInstance().mapType));

						// Show or hide the tvOSMZoomCntrl
						View tvOSMZoomCtrl = findViewById(R.id.tvOSMZoomCtrl);
						if (tvOSMZoomCtrl != null) {
							tvOSMZoomCtrl.setVisibility((MyPropertiesLib.getInstance().IsOSM()) && (MyPropertiesLib.getInstance().isTV) ? View.VISIBLE:View.GONE);
						}

						// kmzGroup is visible only before Android 11 or with the storage permission requested, never on TV
						kmzGroup.setVisible(((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || (AppState.getInstance().requestPermissionStorage)) && (!MyPropertiesLib.getInstance().isTV));
					}
				} catch (NumberFormatException e) {
					MyPropertiesLib.getInstance().mapBase = Integer.parseInt(MyPropertiesLib.getInstance().default_map_base);
				}
			} else {
				MyPropertiesLib.getInstance().mapBase = Integer.parseInt(MyPropertiesLib.getInstance().default_map_base);
			}
		}

		// meas_units
		if (key.equalsIgnoreCase("meas_units")) {
			if (!value.isEmpty()) {
				try {
					int mapBase = Integer.parseInt(value);

					if (mapBase != MyPropertiesLib.getInstance().units){
						LogEvent(key, mapBase);
						MyPropertiesLib.getInstance().units = mapBase;
						// Update the snippets and alpha of all group members
						UpdateAllGroupMembersSnippetsAndAlpha();
						if (mScaleBar != null) { // Here we need to update scale bar 0 Metric 1 Imperial
							// Units 0 are metric and 1 imperial.
							mScaleBar.mIsImperial = (MyPropertiesLib.getInstance().units == 1);
						}

						// send the new units value to wear
						Utils.ReadSharedPreferencesAndSendToWear(this);
					}
				} catch (NumberFormatException e) {
					MyPropertiesLib.getInstance().units = Integer.parseInt(MyPropertiesLib.getInstance().default_meas_units);
				}
			} else {
				MyPropertiesLib.getInstance().units = Integer.parseInt(MyPropertiesLib.getInstance().default_meas_units);
			}
		}

		// hours_to_show
		if (key.equalsIgnoreCase("hours_to_show")) {
			if (!value.isEmpty()) {
				try {
					// Hours are turned into whole minutes, truncating: "1.5" gives 90, "0.01"
					// gives 0. The fallback is 12 hours, 720 minutes.
					long htsm = (long) (Float.parseFloat(value) * 60.0);

					if (minutesToShow != htsm){
						LogEvent(key, (int)htsm);
						minutesToShow = htsm;
						// May change the markers positions
						if (!initialization) {
							// Update markers
							ClearMap();
							RedrawAll();

							// send to wear
							Utils.ReadSharedPreferencesAndSendToWear(this);
						}
					}
				} catch (NumberFormatException e) {
					minutesToShow = 12 * 60;
				}
			} else {
				minutesToShow = 12 * 60;
			}
		}

		if (key.equalsIgnoreCase("rel_acc")) {
			if (!value.isEmpty()) {
				try {
					int relacc = Integer.parseInt(value);
					if (reliableAccuracy != relacc){
						LogEvent(key, relacc);
						reliableAccuracy = relacc;
						// Force wear update nothing more
						Utils.ReadSharedPreferencesAndSendToWear(this);
					}
				} catch (NumberFormatException e) {
					reliableAccuracy = 35;
				}
			} else {
				reliableAccuracy = 35;
			}
		}

		// GPX Folder
		if (key.equalsIgnoreCase("gpx_folder")) {
			if (!value.isEmpty()) {
				// The analytics event fires only on a real change outside initialization; the
				// folder is stored either way.
				if (!value.equals(gpxFolder)) { // gpxFolder was changed
					if (mFirebaseAnalytics != null) {
						if (!initialization)
							mFirebaseAnalytics.logEvent(EVENT_PREFIX + key, null);
					}
				}
				gpxFolder = value;
			}
		}

		// Device name
		if (key.equalsIgnoreCase("example_text")) {
			if (!value.isEmpty()) {
				CurrentDeviceName = value;
				// The name is sent to wear on every call, during initialization and when it has
				// not changed.
				Utils.ReadSharedPreferencesAndSendToWear(this);
			}
		}

		// update_gps_delay
		if (key.equalsIgnoreCase("update_gps_delay")) {
			if (!value.isEmpty()) {
				try {
					int delaySec = Integer.parseInt(value);

					if (requestLocationDelaySec != delaySec){
						LogEvent(key, delaySec);
					}
					// Updates are removed and requested again on every call, even with an
					// unchanged delay, so only one listener stays registered. An unparsable value
					// sets the delay to 0 without touching the current updates.
					requestLocationDelaySec = delaySec;

					// Remove updates
					if (AppState.getInstance().locationManager != null && AppState.getInstance().locationListener != null) {
						AppState.getInstance().locationManager.removeUpdates(AppState.getInstance().locationListener);
					}


					// Update the location delay
					RequestLocationUpdate();
				} catch (NumberFormatException e) {
					requestLocationDelaySec = 0;
				}
			} else {
				requestLocationDelaySec = 0;
			}
		}

		// Group ID
		if (key.equalsIgnoreCase("groupid_text")) {

			if (!value.isEmpty()) {
				// Everything below runs only when the group really changes; an empty value leaves
				// the current group untouched.
				if (!MyPropertiesLib.getInstance().CurrentGroupID.equals(value)) {
					// Group is changed
					// Destroy the dialog
					DeleteViewer();

					ClearSharedTracksFromMap();

					// remove the existing DB listener reference
					KillDBReference();


					// Any exception from the per-group references is printed and ignored so the
					// switch to the new group always completes.
					try {
						for(Map.Entry<String, DatabaseReference> entry: MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
							entry.getValue().child(CurrentDeviceID).removeValue();
						}
					} catch(Exception e) {
						System.err.println(e.getLocalizedMessage());
					}

					// save the group ID
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putString("groupid_text", value);
					// apply writes in the background, unlike the commit used for map_type.
					editor.apply();
					MyPropertiesLib.getInstance().CurrentGroupID = value;

					// Group names hinting at flying switch on the aero mode
					if (AppState.getInstance().showSpeedVectorForAero) {
						// Aero is recomputed only when the speed vector option is on; otherwise it
						// keeps its previous value across group changes.
						aero = ((MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("vozduh")) || (MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("nebo")) || (MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("aero")) || (MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("balloon")) || (MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("sky")) || (MyPropertiesLib.getInstance().CurrentGroupID.toLowerCase().contains("flight")));
					}

					MyPropertiesLib.getInstance().firstSend = true;

					if (!this.initialization) {
						// The first send time is reset only after startup, so a group loaded
						// during initialization keeps its stored time.
						Utils.SetFirstSendTime(appContext,0);
					}

					if ((AutoCompletePreference.PUBLICGROUPS.contains(MyPropertiesLib.getInstance().CurrentGroupID)) || (Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID))){
						// Add the group to the list of public groups
						AutoCompletePreference.PUBLICGROUPS.remove(MyPropertiesLib.getInstance().CurrentGroupID);
						AutoCompletePreference.PUBLICGROUPS.add(0, MyPropertiesLib.getInstance().CurrentGroupID);
					}else {
						// Add the group to the list of recent groups
						// remove the current group if exist in the list
						while (AutoCompletePreference.GROUPS.contains(MyPropertiesLib.getInstance().CurrentGroupID))
							AutoCompletePreference.GROUPS.remove(MyPropertiesLib.getInstance().CurrentGroupID);

						// add current grup ID to beggining of list
						AutoCompletePreference.GROUPS.add(0, MyPropertiesLib.getInstance().CurrentGroupID);

						// remove all records over first 5
						while (AutoCompletePreference.GROUPS.size() > 5)
							AutoCompletePreference.GROUPS.remove(AutoCompletePreference.GROUPS.size() - 1);
					}

					if (!initialization) {
						ClearMap();
						RedrawAll();

						// send to wear
						Utils.ReadSharedPreferencesAndSendToWear(this);
					}

					wantLoadSharedGPXTracks = true;
					// Update GPX files list
					UpdateGPXFilesList();

					UpdateTagButtonsState();

					if (osmMap != null) {
						TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
					}

					// Show whether the group is public
					if (publicGroupIcon == null)
						publicGroupIcon = findViewById(R.id.publicGroupIcon);
					if (publicGroupIcon != null) {
						if (AutoCompletePreference.PUBLICGROUPS.contains(MyPropertiesLib.getInstance().CurrentGroupID)){
							publicGroupIcon.setVisibility(View.VISIBLE);
						}else{
							publicGroupIcon.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// Runs for every non-null value, including keys none of the branches above handle.
		UpdateStatusText();
	}

	/**
	 * Mirrors one logic for the Google and OSM markers: moving a tag disables a new tag and
	 * enables apply; only this device's own tags can be edited or shared; removal is also allowed
	 * with the admin pin mix or when the tag id starts with CurrentDeviceID. An alpha of 0.7 marks
	 * a disabled button.
	 */
	private void UpdateTagButtonsState() {
		try {
			if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
				// Allow new tag if new tag from long tap is not requested
				if (tagToMove != null) {
					newTagBtn.setEnabled(false);
					newTagBtn.setAlpha(DISABLEDOPACITY);

					applyTagBtn.setEnabled(true);
					applyTagBtn.setAlpha(1f);
				} else {
					newTagBtn.setEnabled(true);
					newTagBtn.setAlpha(1f);

					applyTagBtn.setEnabled(false);
					applyTagBtn.setAlpha(DISABLEDOPACITY);
				}

				// test tag owner
				if ((selectedTag != null) && (tagToMove == null)) {
					boolean isCurrentDeviceOwner = selfTagsMap.containsKey(selectedTag.getTag().toString());
					boolean isAdminMixed = IsAdminPinMix();
					boolean isTrustedDevice = selectedTag.getTag().toString().startsWith(CurrentDeviceID);

					editTagBtn.setEnabled(isCurrentDeviceOwner);

					removeTagBtn.setEnabled(isCurrentDeviceOwner || isAdminMixed || isTrustedDevice);

					if (isCurrentDeviceOwner || isAdminMixed || isTrustedDevice) {
						removeTagBtn.setAlpha(1f);
					} else {
						removeTagBtn.setAlpha(DISABLEDOPACITY);
					}

					if (isCurrentDeviceOwner) {
						editTagBtn.setAlpha(1f);
					} else {
						editTagBtn.setAlpha(DISABLEDOPACITY);
					}

					// Sharing needs both a network connection and ownership of the tag.
					if ((isNetConnected) && (isCurrentDeviceOwner)) {
						shareTagSwitch.setEnabled(true);
					} else {
						shareTagSwitch.setEnabled(false);
					}

					// shareTagSet is true only while the switch is set from code here, around
					// setChecked.
					shareTagSet = true;
					shareTagSwitch.setChecked(sheredTagIds.contains(selectedTag.getTag().toString()));
					shareTagSet = false;
				} else {
					editTagBtn.setEnabled(false);
					editTagBtn.setAlpha(DISABLEDOPACITY);

					shareTagSwitch.setEnabled(false);

					removeTagBtn.setEnabled(false);
					removeTagBtn.setAlpha(DISABLEDOPACITY);

				}

				// Update the selection in the points list
				pointsAdapter.setSelected(selectedTag);
			} else { // We need to update button states for OSM type of map
				// Allow new tag if new tag from long tap is not requested
				if (tagToMoveOSM != null) {
					newTagBtn.setEnabled(false);
					newTagBtn.setAlpha(DISABLEDOPACITY);

					// Enable the applyTagBtn
					applyTagBtn.setEnabled(true);
					applyTagBtn.setAlpha(1f);
				} else {
					newTagBtn.setEnabled(true);
					newTagBtn.setAlpha(1f);

					applyTagBtn.setEnabled(false);
					applyTagBtn.setAlpha(DISABLEDOPACITY);
				}

				// test tag owner
				if ((selectedTagOSM != null) && (tagToMoveOSM == null)) {
					boolean isCurrentDeviceOwner = selfTagsMap.containsKey(selectedTagOSM.getTag().toString());
					boolean isAdminMixed = IsAdminPinMix();
					boolean isTrustedDevice = selectedTagOSM.getTag().toString().startsWith(CurrentDeviceID);

					editTagBtn.setEnabled(isCurrentDeviceOwner);

					removeTagBtn.setEnabled(isCurrentDeviceOwner || isAdminMixed || isTrustedDevice);

					if (isCurrentDeviceOwner || isAdminMixed || isTrustedDevice) {
						removeTagBtn.setAlpha(1f);
					} else {
						removeTagBtn.setAlpha(DISABLEDOPACITY);
					}

					if (isCurrentDeviceOwner) {
						editTagBtn.setAlpha(1f);
					} else {
						editTagBtn.setAlpha(DISABLEDOPACITY);
					}

					if ((isNetConnected) && (isCurrentDeviceOwner)) {
						shareTagSwitch.setEnabled(true);
					} else {
						shareTagSwitch.setEnabled(false);
					}

					shareTagSet = true;
					shareTagSwitch.setChecked(sheredTagIds.contains(selectedTagOSM.getTag().toString()));
					shareTagSet = false;
				} else {
					editTagBtn.setEnabled(false);
					editTagBtn.setAlpha(DISABLEDOPACITY);

					shareTagSwitch.setEnabled(false);

					removeTagBtn.setEnabled(false);
					removeTagBtn.setAlpha(DISABLEDOPACITY);
				}

				// The list works with Google Marker objects, so the OSM selection is mapped to one
				// before it is marked in the list.
				selectedTag = pointsAdapter.findMarkerByOSMMarker(selectedTagOSM);
				// Update the selection in the points list
				pointsAdapter.setSelected(selectedTag);
			}
		} catch (Exception ignore) {
		}
	}

    private void UpdateTrackStatistics(Location location){
        // The GPX writer is created lazily on the first tracked point.
        if(gpxWriter == null) gpxWriter = new GPXWriter();

        trackDescrSV = gpxWriter.UpdateTrackStatistics(location, appContext, lastGpxTrackPoint);
        // The recording string is updated before the notification is refreshed, which reads it.
        MyPropertiesLib.getInstance().recordingStr = gpxWriter.UpdateTrackRecordingStr(trackDescrSV, appContext);

        UpdateNotificationRecordText();

        //update track info on track list or on track marker dialog
        if(MyPropertiesLib.getInstance().isScreenOn && ((MyPropertiesLib.getInstance().IsGoogleMaps() && !AppState.getInstance().isTrackMarkerSelected) || (MyPropertiesLib.getInstance().IsOSM() && !AppState.getInstance().isTrackMarkerSelectedOSM))) {
            FillTrackParameterValues(new File(MyPropertiesLib.getInstance().gpxFilePath).getName(), MyPropertiesLib.getInstance().recordingStr);
        }
    }

    private void UpdateValueEventListenerViewers() {
        if (valueEventListenerViewers == null) {
            // The listener is built once and reused on later calls.
            valueEventListenerViewers = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        boolean isSomeoneWatching = false;
                        if(dataSnapshot.exists()){
                            long currentTime = Utils.GetCurrentUTCTime();
                            int qtyLiveViewers = 0;
                            //viewers seen within the last 12 hours count as watching
                            for (DataSnapshot timeSnapshot : dataSnapshot.getChildren()) {
                                // A child with a null value throws here, which abandons the whole
                                // update in the catch below.
                                long diff = currentTime - timeSnapshot.getValue(long.class);
                                // toHours truncates, so 11 h 59 min counts as watching and 12 h 30
                                // min does not.
                                if(TimeUnit.MILLISECONDS.toHours(diff) < 12) qtyLiveViewers++;
                            }

                            if(qtyLiveViewers > 0) isSomeoneWatching = true;

                            // The location listener is only flagged for an update when the
                            // watching state flips, not on every snapshot.
                            if(isSomeoneWatching != MyPropertiesLib.getInstance().isSomeoneWatching)
                                MyPropertiesLib.getInstance().wantUpdateLocListener = true;
                            MyPropertiesLib.getInstance().isSomeoneWatching = isSomeoneWatching;
                        }
                        else {
                            if(MyPropertiesLib.getInstance().isSomeoneWatching)
                                MyPropertiesLib.getInstance().wantUpdateLocListener = true;
                            MyPropertiesLib.getInstance().isSomeoneWatching = false;
                        }
                        if(MyPropertiesLib.getInstance().wantUpdateLocListener) triggerLocationUpdate(MapsActivity.this);
                    }catch (Exception e){
                        System.err.println(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
        }
    }

    static TextView getSatellitesTextView(MapsActivity ma){
        return ma.satellitesTextView;
    }

    static void forwardBackPressed(MapsActivity ma){
        ma.backPressed();
    }

    static Marker getSeekBarMarker(MapsActivity ma){
        return ma.seekBarMarker;
    }

    static void forwardHandleNewLocation(MapsActivity ma,
                                         double lat, double lng, float speed,
                                         int gpsRotation, long time, float accuracy, int altitude, boolean animate, String provider, float heading){
        ma.handleNewLocation(lat, lng, speed, gpsRotation, time, accuracy, altitude, animate, provider, heading);
    }

    private void WarnWithExit(){
        //show dialog to stop recording
        if(MyPropertiesLib.getInstance().gpxFilePath != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.recordPathWarning).setCancelable(true)
                    .setPositiveButton(R.string.exitBtn, (dialog, which) -> onExitWarningAccepted(dialog, which))
                    .setNeutralButton(R.string.hideBtn, (dialog, which) -> onExitToHomeAccepted(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onExitWarningDeclined(dialog, which));

            AlertDialog alert = builder.create();
            alert.show();
        }
        else CheckIfBeaconOnWhileExit();
    }

    /**
     * Exit warnings are chained: rewarded premium first, then an active recording, then the beacon
     * check.
     */
    private void WarnWithExit2(){
        //warn before exiting while rewarded premium is active
        if(AppState.getInstance().rewardedPremium){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.rewarded_ad_warn).setCancelable(true)
                    .setPositiveButton(R.string.exitBtn, (dialog, which) -> onExitWarning2Accepted(dialog, which))
                    .setNeutralButton(R.string.hideBtn, (dialog, which) -> onExitWarning2Home(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onExitWarning2Declined(dialog, which));

            AlertDialog alert = builder.create();
            alert.show();
        }
        else WarnWithExit();
    }

    private void WriteViewer() {
        //Viewer value format time ms
        if (MyPropertiesLib.getInstance().isScreenOn && !Utils.isGroupPablic(MyPropertiesLib.getInstance().CurrentGroupID) && !MyPropertiesLib.getInstance().groupsRefsViewers.isEmpty()){
            SignIn();

            try{
                long currentTime = Utils.GetCurrentUTCTime();

                for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefsViewers.entrySet()) {
                    // Each group's viewer ref gets the current UTC time in ms under this device's
                    // ID.
                    entry.getValue().child(CurrentDeviceID).setValue(currentTime);
                }
            }catch (Exception e){
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    static TrackMarker getSeekBarMarkerOSM(MapsActivity ma){
        return ma.seekBarMarkerOSM;
    }

    static void forwardShowFriend(MapsActivity ma,
                                  String id, String name,
                                  double latitude, double longitude, float speed,
                                  int bearing, long fixTime, int accuracy,
                                  int altitude, int batteryLevel, int markerColor,
                                  long currentTime, boolean animate, boolean alarm){
        ma.showFriend(id, name, latitude, longitude, speed, bearing, fixTime, accuracy, altitude, batteryLevel, markerColor, currentTime, animate, alarm);
    }

    static List getSheredTagIds(MapsActivity ma){
        return ma.sheredTagIds;
    }

    static SlidingUpPanelLayout getSlidingLayout(MapsActivity ma){
        return ma.sliding_layout;
    }

    static LinearLayout getDragView(MapsActivity ma){
        return ma.speedDisplayLayout;
    }

    static TextView getAnchorView(MapsActivity ma){
        return ma.statusTextView;
    }

    private void backPressed(){
        // Without services the process exits at once, with no warnings.
        if(!isServicesAvailable)
            System.exit(0);
        else{
            // When ignoreDrawerCheck is clear and the drawer layout's I() check is true, back acts
            // on the drawer and moves focus to settings instead of exiting.
            if(!ignoreDrawerCheck && mDrawerLayout != null && mDrawerLayout.isOpen()){
                mDrawerLayout.close();
                SetFocusToSettings();
            }
            else {
                exitWithBtn = true;
                WarnWithExit2();
            }
        }
    }

    static TappxBanner getTappxBanner(MapsActivity ma){
        return ma.tappxBanner;
    }

    static TrackListAdapter getTracksAdapter(MapsActivity ma){
        return ma.tracksAdapter;
    }

    static void setConsentStatus(MapsActivity ma, ConsentStatus status){
        ma._consentStatus = status;
    }

    static void setAdViewWasRemoved(MapsActivity ma, boolean removed){
        ma.adViewWasRemoved = removed;
    }

    static void setGPSConnected(MapsActivity ma, boolean connected){
        ma.isGPSConnected = connected;
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float widthPixels = outMetrics.widthPixels;
        final float density = outMetrics.density;
        // The ad width is in dp: 1080 px at density 2.75 gives 392 dp after truncation.
        int  adWidth = (int) (widthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static String getCharacterDataFromElement(Element e) {
        // An element with no children, or whose first child is not character data, yields "".
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    private long getCurrentTimezoneOffset() {
        TimeZone tz = new GregorianCalendar().getTimeZone();
        // The raw offset leaves out daylight saving, and toHours truncates toward zero, so
        // UTC+5:30 gives 5 and UTC-3:30 gives -3.
        int offsetInMillis = tz.getRawOffset();
        return TimeUnit.MILLISECONDS.toHours(offsetInMillis);
    }

    //Resolve a file path for the given uri
    private String getFileNameByUri(Context context, Uri uri)
    {
        String filepath;
        try {
            // A null scheme throws here and the outer catch returns "". Callers can also get null
            // when no lookup finds a path.
            if (uri.getScheme().compareTo("content") == 0)
            {
                String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                filepath = "";
                try {
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    filepath = cursor.getString(column_index);
                    cursor.close();
                } catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                    filepath = "";
                }

                // When the data column gives nothing, the display name is matched
                // case-insensitively against files in the public Downloads folder; the last match
                // wins.
                if(filepath == null || filepath.isEmpty()) {
                    //look up the display name among the files in Downloads
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                            String displayName = cursor.getString(nameIndex);
                            // listFiles returns null when the folder can't be read; the resulting
                            // exception is shown as a toast.
                            for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
                                if(f.getName().equalsIgnoreCase(displayName))
                                    filepath = f.getAbsolutePath();
                            }
                        }
                    }catch (Exception e) {
                        ShowToast(e.getLocalizedMessage());
                    }finally {
                        if (cursor != null) cursor.close();
                    }
                }
            }
            else if (uri.getScheme().compareTo("file") == 0)
            {
                try
                {
                    File file = new File(new URI(uri.toString()));
                    // A file URI only resolves when the file exists on disk; otherwise the result
                    // is "".
                    if (file.exists())
                        filepath = file.getAbsolutePath();
                    else
                        filepath = "";
                }
                catch (Exception e)
                {
                    System.err.println(e.getLocalizedMessage());
                    filepath = "";
                }
            }
            else
            {
                filepath = uri.getPath();
            }

            // Percent-encoded paths are decoded as UTF-8, so "%20" becomes a space.
            if(filepath != null && filepath.contains("%"))
                filepath = URLDecoder.decode(filepath, "UTF-8");

            return filepath;
        } catch (Exception e){
            return "";
        }
    }

    private String getGroupNumber(){
        // EEA or unknown location always gives "2". Otherwise UTC-5 gives "0", UTC+1 gives "2",
        // and UTC+3 or later gives null.
        if(ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()){
            return "2";
        }
        else {
            long offset = getCurrentTimezoneOffset();
            if (offset < -2) return "0";
            else {
                if (offset < 3)
                    return "2";
            }
        }
        return null;
    }

    private void getInvitation(){
        FirebaseDynamicLinks dynamicLinks = FirebaseDynamicLinks.getInstance();
        // Failures to read the invitation are ignored.
        dynamicLinks.getDynamicLink(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> onInvitationLinkReceived(pendingDynamicLinkData))
                .addOnFailureListener(this, e -> {
                });
    }

    //Get list of all files in folder and its subfolders
    private List<File> getListFiles(File parentDirPath){
        List<File> inFiles = new ArrayList<>();
        // A queue walks the tree breadth-first without recursion. Folders whose listing returns
        // null are skipped, and only non-directory entries are returned.
        Queue<File> files = new LinkedList<>();
        File[] topFiles = parentDirPath.listFiles();
        if (topFiles != null) {
            files.addAll(Arrays.asList(topFiles));
        }
        while (!files.isEmpty()) {
            File file = files.remove();
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    files.addAll(Arrays.asList(subFiles));
                }
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    private Locale getLocale(Context context) {
        final android.content.res.Configuration configuration = context.getResources().getConfiguration();
        // From API 24 the first locale in the configuration list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        } else {
            //noinspection deprecation
            return configuration.locale;
        }
    }

    private View getTabIndicator(Context context, int title, String tn) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        view.setTag(tn);
        AppCompatImageView icon = view.findViewById(R.id.imageView);
        // Only "tab1" and "tab2", in any case, get an icon; other tags keep the layout's default
        // image.
        if(tn.equalsIgnoreCase("tab1")) {
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_icon1, null));
        }
        if(tn.equalsIgnoreCase("tab2")) {
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_icon2, null));
        }
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    static void setGPXFromGroup(MapsActivity ma, boolean fromGroup){
        ma.isGPXFromGroup = fromGroup;
    }

    private void handleNewLocation(double lat, double lng, float speed, int gpsRotation, long time, float accuracy, int altitude, boolean animate, String providerName, float heading) {
        if(mMap != null) {
            boolean isThrottled = false;
            try {
                final int GPS_YES = 1;
                final int GPS_NO = 0;
                int isGPS = GPS_NO;

                // Once a GPS fix has been seen, fixes from other providers are dropped here, and
                // this return also skips the rescheduling at the end of the method.
                if(!providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && isGPSConnected) return;

                if(providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
                    isGPSConnected = true;
                    isGPS = GPS_YES;
                }

                long currentTime = Utils.GetCurrentUTCTime();
                // The delay is clamped to at least 1 s so the throttle window never drops to zero
                // or below.
                int requestLocationDelay = Math.max(requestLocationDelaySec, 1);
                //prevent self marker twitches;
                if(lastSelfTimeUpd > 0 && (currentTime - lastSelfTimeUpd) < requestLocationDelay * 1000L - 200L)
                    isThrottled = true;

                LatLng newLocationLatLng = new LatLng(lat, lng);
                boolean isMoved = true;
                if(MyPropertiesLib.getInstance().lastLatLng != null) {
                    isMoved = (MyPropertiesLib.getInstance().lastLatLng.longitude != newLocationLatLng.longitude) ||
                        (MyPropertiesLib.getInstance().lastLatLng.latitude != newLocationLatLng.latitude);
                }

                // The raw GPS rotation is kept before it may be replaced by the compass heading
                // below.
                MyPropertiesLib.getInstance().selfGPSRotation = gpsRotation;
                //use the compass heading when nearly stationary
                if((MyPropertiesLib.getInstance().isScreenOn || gpsRotation == 0) && speed < 0.6f)
                    gpsRotation = Math.round(azimuthAngle);

                // Self state is stored even for throttled fixes, so the next drawn fix compares
                // its position against the latest fix, not the last drawn one.
                MyPropertiesLib.getInstance().lastLatLng = newLocationLatLng;
                MyPropertiesLib.getInstance().selfAccuracy = accuracy;
                MyPropertiesLib.getInstance().selfRotation = gpsRotation;
                MyPropertiesLib.getInstance().selfSpeed = speed;
                MyPropertiesLib.getInstance().selfAltitude = altitude;

                //start Draw Self Marker/Path and Move
                if(!isThrottled) {
                    if(isMoved) {
                        // status text
                        UpdateStatusText();
                        // path
                        if (MyPropertiesLib.getInstance().isPathOn && accuracy > 0 && accuracy < reliableAccuracy) {
                            DrawPath(CurrentDeviceID, MyPropertiesLib.getInstance().lastLatLng, 0);
                        }
                        // update gpx track
                        if (MyPropertiesLib.getInstance().gpxFilePath != null && isGPS == GPS_YES && isGPSConnected && accuracy > 0 && accuracy < reliableAccuracy) {
                            AddPointToGPXTrack(lat, lng, accuracy, speed, System.currentTimeMillis(), altitude);
                        }
                        // Self Marker
                        UpdateSelfMarker(newLocationLatLng, accuracy, gpsRotation, speed, altitude, true, heading);

                        UpdateSensorManager();

                        //start Auto Zoom
                        if (!isAutoRotateOn) {
                            if (isFollowSelectedOn && MyPropertiesLib.getInstance().IsGoogleMaps() && selfMarker != null && selfMarker.isInfoWindowShown()) {
                                AutoZoom(false);
                            } else {
                                if (MyPropertiesLib.getInstance().IsOSM() && selfMarkerOSM != null && selfMarkerOSM.isInfoWindowShown()) {
                                    AutoZoom(false);
                                }
                            }
                        } else AutoZoom(false);

                        //update the line between selected track markers when one of them is the self marker
                        if(selfMarker != null && marker1 != null && marker2 != null && (marker1.getTag() == selfMarker.getTag() || marker2.getTag() == selfMarker.getTag()))
                            UpdateLineBetweenMarkers();

                        //same for OSM markers
                        if(selfMarkerOSM != null && marker1OSM != null && marker2OSM != null && (marker1OSM.getTag() == selfMarkerOSM.getTag() || marker2OSM.getTag() == selfMarkerOSM.getTag()))
                            UpdateLineBetweenMarkersOSM();
                    }

                    // Beacon upload runs for every unthrottled fix, whether or not the position
                    // changed.
                    if(MyPropertiesLib.getInstance().isBeaconOn){
                        if(batteryManager == null)
                            batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
                        if(batteryManager != null) MyPropertiesLib.getInstance().batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        SaveLocationToFirebase(lat, lng, speed, gpsRotation, time, Math.round(accuracy), altitude, MyPropertiesLib.getInstance().batteryLevel,false);
                        if(animate) {
                            if (MyPropertiesLib.getInstance().IsGoogleMaps()) DrawAnimatedCircle(CurrentDeviceID);
                            // The OSM pulse follows the animation switch too.
                            if(MyPropertiesLib.getInstance().IsOSM()) DrawAnimatedCircleOSM(CurrentDeviceID);
                        }
                    }

                    // The throttle clock only advances when a fix was actually drawn.
                    lastSelfTimeUpd = currentTime;
                }
                // END Draw Self Marker/Path and Move
            }catch (Exception e){
                System.err.println(e.getLocalizedMessage());
            }
            // Rescheduling sits outside the try, so it still runs after an exception in the
            // drawing code. It uses the unclamped requestLocationDelaySec plus the extra
            // nobody-watching delay, in seconds.
            if(!isThrottled && MyPropertiesLib.getInstance().wantUpdateLocListener) {
                int delay = requestLocationDelaySec + GetNobodyWatchingDelay();
                statusTextView.postDelayed(MapsActivity.this::RequestLocationUpdate, delay * 1000L);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        if(billingClient != null) {
            // Only a purchased item whose b() contains the annual ad-free product ID clears msm.
            if(purchase.getProducts().contains("enduro.tracker.annual.adfree") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AppState.getInstance().msm = false;
                SetMsmFr();
            }

            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                // Purchased items whose f() is false are passed to billingClient.a with a params
                // object built from d(); the result callback is ignored.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams mApkWOT = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                    billingClient.acknowledgePurchase(mApkWOT, billingResult -> {
                    });
                }
            }
        }
    }

    static void setNetConnected(MapsActivity ma, boolean connected){
        ma.isNetConnected = connected;
    }

    static void setLastInteractTime(MapsActivity ma, long time){
        ma.lastInteractTime = time;
    }

    static void setLoadGPXFile(MapsActivity ma, File file){
        ma.loadGPXFile = file;
    }

    private void confirmChangeGroupId(String newGroupId, DialogInterface dialog, int which) {
        final GroupChangeTask changeGroupTask = new GroupChangeTask(newGroupId);
        changeGroupTask.execute();
    }

    private void exitConfirmed(DialogInterface dialog, int which) {
        Exit();
    }

    private void exitToHome(DialogInterface dialog, int which) {
        // exitWithBtn is cleared before the home screen is brought up.
        exitWithBtn = false;
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void onShortLinkCreated(BSProgressDialog progress_dialog, Task task) {
        // The progress dialog is hidden on both success and failure.
        if (task.isSuccessful()) {
            Utils.HideProgressDiallog(progress_dialog);
            Uri shortLink = ((ShortDynamicLink) task.getResult()).getShortLink();
            ShareDeepLink(shortLink.toString());
        } else {
            Utils.HideProgressDiallog(progress_dialog);
            ShowToast(task.getException().getMessage());
        }
    }

    private void onPurchaseResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            StartPurchase();
        }
        // Both result codes are checked on their own.
        if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
            ShowRewardedAdClick();
        }
    }

    private void onSettingsResult(ActivityResult result) {
        // The counter rises on every return from settings. An interstitial is shown only when msm
        // is set, an ad is loaded and the count exceeds showIntAddIn; the count then goes back to
        // 0 and InitMMV_IS is called.
        AppState.getInstance().settingsLaunchCount++;
        if (AppState.getInstance().msm && (AppState.getInstance().mInterstitialAd != null || AppState.getInstance().tappxInterstitial != null) && AppState.getInstance().settingsLaunchCount > showIntAddIn) {
            if (AppState.getInstance().mInterstitialAd != null) {
                AppState.getInstance().mInterstitialAd.show(MapsActivity.this);
            }
            if (AppState.getInstance().tappxInterstitial != null) {
                AppState.getInstance().tappxInterstitial.show();
            }
            AppState.getInstance().settingsLaunchCount = 0;
            InitMMV_IS();
        }
        SetFocusToSettings();
    }

    private void onDeleteTrackConfirmed(File f, int index, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // No event is logged during initialization.
                if (!initialization)
                    LogEvent(TRACK, "delete");
                // A shared track must first be removed from storage, and without a connection the
                // local file is kept as well.
                String trackFileName = Uri.fromFile(new File(f.getPath())).getLastPathSegment();
                if (AppState.getInstance().sharedTracks.contains(trackFileName)) {
                    if (!isNetConnected) {
                        ShowToast("Can't remove shared track. No internet connection.");
                        return;
                    } else {
                        DeleteTrackFromStorage(f.getPath(), false);
                    }
                }
                // The list entry is removed only if the file is really deleted and the index is
                // valid. The whole description cache is then cleared and reloaded.
                if (f.delete() && index >= 0) {
                    tracksAdapter.list.remove(index);
                    tracksAdapter.notifyDataSetChanged();
                    AppState.getInstance().gpxFilesDescrMap.clear();
                    TrackDescriptionLoader trackDescriptionLoader = new TrackDescriptionLoader(tracksAdapter, getApplicationContext(), null);
                    trackDescriptionLoader.execute();
                }
            } catch (Exception e) {
                ShowToast(e.getLocalizedMessage());
            }
        }
    }

    private void onSharedTrackDeleted(BSProgressDialog progress_dialog, String name, boolean loadShared, Void unused) {
        Utils.HideProgressDiallog(progress_dialog);
        tracksAdapter.setShared(name, false);
        if (loadShared)
            LoadSharedGPXTracks();
    }

    private void onCircleAnimationUpdate(ValueAnimator animation) {

        try {
            // The animator's target must be the circle centre as a LatLng and its property name
            // the id that keys the circle; anything else throws and the frame is skipped by the
            // catch below.
            LatLng ss = (LatLng) ((ObjectAnimator) animation).getTarget();
            String tmp_id = ((ObjectAnimator) animation).getPropertyName();
            int animatedValue = (int) animation.getAnimatedValue();
            // Stroke alpha fades as the value grows: 0 gives 252, 7 gives 126, 14 gives 0, and
            // anything above 14 goes negative and is clamped to 0.
            int val = (14 - animatedValue) * 18;

            int co = Color.argb(val < 0 ? 0 : val, 255, 0, 0);

            float zoom = mMap.getCameraPosition().zoom;
            // The radius is computed at zoom 20 at most.
            if (zoom > 20f) zoom = 20f;
            // The radius grows linearly with the animated value, so a value of 0 draws a
            // zero-radius circle.
            int radius = (int) (Utils.calculateCircleRadiusMeterForMapCircle(2, ss.latitude, zoom) * animatedValue);
            // One circle per id is kept and updated on each frame instead of a new one being
            // added; a null entry is left alone and not recreated.
            if (animationCircles.containsKey(tmp_id)) {
                Circle tm = animationCircles.get(tmp_id);
                if (tm != null) {
                    tm.setStrokeColor(co);
                    tm.setCenter(ss);
                    tm.setRadius(radius);
                }
            } else {
                // The fill is fully transparent, so only the ring shows.
                int fillColor = Color.argb(0, 255, 0, 0);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.fillColor(fillColor);
                circleOptions.strokeColor(co);
                circleOptions.strokeWidth(4f);
                circleOptions.center(ss);

                circleOptions.radius(radius);
                circleOptions.zIndex(minutesToShow);

                Circle circle = mMap.addCircle(circleOptions);
                animationCircles.put(tmp_id, circle);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCircleAnimationUpdateOSM(ValueAnimator animation) {

        try {
            LatLng ss = (LatLng) ((ObjectAnimator) animation).getTarget();
            String tmp_id = ((ObjectAnimator) animation).getPropertyName();
            int animatedValue = (int) animation.getAnimatedValue();
            int val = (14 - animatedValue) * 18;
            int co = Color.argb(val < 0 ? 0 : val, 255, 0, 0);
            double zoom = osmMap.getZoomLevelDouble();
            // The zoom used for the radius stays one level below the map's maximum.
            if (zoom > osmMap.getMaxZoomLevel() - 1) zoom = osmMap.getMaxZoomLevel() - 1;
            int radius = (int) (Utils.calculateCircleRadiusMeterForMapCircle(6, ss.latitude, (float) zoom) * animatedValue);
            // One polyline per id is reused across frames, and its points are rebuilt from the
            // current centre and radius each time.
            if (animationCirclesOSM.containsKey(tmp_id)) {
                TrackPolyline tm = animationCirclesOSM.get(tmp_id);
                if (tm != null) {
                    tm.getOutlinePaint().setColor(co);
                    tm.setPoints(Polygon.pointsAsCircle(new GeoPoint(ss.latitude, ss.longitude), radius));
                    osmMap.postInvalidate();
                }
            } else {
                final TrackPolyline polyline = new TrackPolyline(osmMap);
                polyline.setPoints(Polygon.pointsAsCircle(new GeoPoint(ss.latitude, ss.longitude), radius));
                polyline.getOutlinePaint().setColor(co);
                polyline.getOutlinePaint().setStrokeWidth(4f);
                // Inserted at index 0 so it is drawn before, and so beneath, every other overlay.
                osmMap.getOverlays().add(0, polyline);
                animationCirclesOSM.put(tmp_id, polyline);
                osmMap.postInvalidate();
            }
        } catch (Exception ignored) {
        }
    }

    private void setSeekBarProgress(int progress) {
        seekBarTrack.setProgress(progress);
    }

    private void onAltitudeGraphPointTap(Series series, DataPointInterface selected) {
        if (selected != null) {
            int x = (int) selected.getX();
            // The selected entry's value is truncated to int, and the seek bar is set only after
            // the current callback returns.
            seekBarTrack.postDelayed(() -> setSeekBarProgress(x), 0);
        }
    }

    private void onEditTagConfirmed(Marker marker, AutoCompleteTextView titleText, AutoCompleteTextView snippetText, TrackMarker markerOSM, AutoCompleteTextView colorText, boolean selected, DialogInterface dialog, int which) {
        marker.setTitle(titleText.getText().toString());
        marker.setSnippet(snippetText.getText().toString());
        if (markerOSM != null) {
            markerOSM.setTitle(titleText.getText().toString());
            markerOSM.setSnippet(snippetText.getText().toString());
        }
        // The colour text is matched against the localized colour names, ignoring case; 3 is the index
        // used when nothing matches.
        int colorIndex = 3;
        try {
            if (colorText.getText().toString().equalsIgnoreCase(getString(R.string.red))) {
                colorIndex = 0;
            } else if (colorText.getText().toString().equalsIgnoreCase(getString(R.string.yellow))) {
                colorIndex = 1;
            } else if (colorText.getText().toString().equalsIgnoreCase(getString(R.string.green))) {
                colorIndex = 2;
            } else if (colorText.getText().toString().equalsIgnoreCase(getString(R.string.purple))) {
                colorIndex = 4;
            } else if (colorText.getText().toString().equalsIgnoreCase(getString(R.string.white))) {
                colorIndex = 5;
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        SetTagMarkerIcon(marker, colorIndex);
        if (markerOSM != null) {
            SetTagMarkerIconOSM(markerOSM, colorIndex);
        }
        String tagId = "";
        if (marker.getTag() != null)
            tagId = marker.getTag().toString();
        // Under OSM, the OSM marker's tag takes precedence as the key.
        if (MyPropertiesLib.getInstance().IsOSM() && markerOSM != null && markerOSM.getTag() != null) {
            tagId = markerOSM.getTag().toString();
        }
        selfTagsMapCol.put(tagId, Utils.combineDozens(0, colorIndex, 0));
        // An open info window is shown again so it picks up the new title and snippet.
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
        if (MyPropertiesLib.getInstance().IsOSM() && markerOSM != null && markerOSM.isInfoWindowShown()) {
            markerOSM.showInfoWindow();
        }
        if (shareTagSwitch.isChecked()) {
            SaveTagToDB(marker);
        }

        // If the tag is not selected, it becomes the tag to move and the user is asked to place
        // it; otherwise it is applied straight away.
        if (!selected) {
            this.tagToMove = marker;
            this.tagToMoveOSM = markerOSM;
        }
        UpdateTagButtonsState();
        if (!selected) {
            ShowToast(getString(R.string.moveToast));
        } else
            ApplyTag();
        pointsAdapter.notifyDataSetChanged();
    }

    private void onEditTagCancelled(Marker marker, TrackMarker markerOSM, DialogInterface dialog, int which) {
        dialog.cancel();
        // Only a tag that was just created is removed on cancel; an existing tag stays on the map.
        if (newTag) {
            Iterator<Map.Entry<String, Marker>> iter = selfTagsMap.entrySet().iterator();
            // The iterator allows removal during the loop, and only the first entry with a
            // matching tag is dropped.
            while (iter.hasNext()) {
                Map.Entry<String, Marker> it = iter.next();
                if (it.getValue().getTag() != null && it.getValue().getTag().equals(marker.getTag())) {
                    iter.remove();
                    break;
                }
            }
            pointsAdapter.removePoint(marker);
            marker.remove();
            Iterator<Map.Entry<String, TrackMarker>> iterOSM = selfTagsMapOSM.entrySet().iterator();
            while (iterOSM.hasNext()) {
                Map.Entry<String, TrackMarker> it = iterOSM.next();
                // With no OSM marker, no OSM entry is removed.
                if (it.getValue().getTag() != null && markerOSM != null && it.getValue().getTag().equals(markerOSM.getTag())) {
                    iterOSM.remove();
                    break;
                }
            }
            if (osmMap != null) {
                // Info windows are closed before the marker overlay is taken off.
                TrackInfoWindow.closeAllInfoWindowsOn(osmMap);
                osmMap.getOverlays().remove(markerOSM);
            }

        }
        // The move state is cleared on every cancel, new tag or not.
        tagToMove = null;
        tagToMoveOSM = null;
        UpdateTagButtonsState();
    }

    private void setGroupTextColor(int color) {
        if (groupTextView != null)
            groupTextView.setTextColor(color);
    }

    // Alternates the group name colour between red and the normal text colour, one second per step
    private void flashGroupNameLoop() {
        if (statusTextView != null) {
            for (int i = 0; i < 6; i++) {
                int color = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
                if (i % 2 == 0)
                    color = ContextCompat.getColor(getApplicationContext(), R.color.red);
                int flashColor = color;
                // This loop runs off the main thread, so each colour change is posted to the view.
                // Even steps are red and odd steps are normal, so after six steps, about six
                // seconds, it ends on the normal colour.
                statusTextView.postDelayed(() -> setGroupTextColor(flashColor), 0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    System.err.println(e.getLocalizedMessage());
                }
            }
        }
    }

    private void flashGroupNameText() {
        // The loop sleeps between steps, so it runs on its own thread to keep the UI responsive.
        new Thread(() -> flashGroupNameLoop()).start();
    }

    private void onShareTagCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ShareTagSwitch(isChecked);
    }

    private void onShareTrackCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ShareTrackSwitch(isChecked);
    }

    private void onTabChanged(String tabId) {
        int curr = tabHost.getCurrentTab();
        // The chosen tab is saved in the shared state, and it is the only tab drawn white.
        AppState.getInstance().slidingPanelCurrentTab = curr;
        tabHost.getTabWidget().getChildAt(curr).setBackgroundColor(Color.WHITE);
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            if (i != curr) {
                tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#467fbc"));
            }
        }
        // The tag buttons on tab 1 are refreshed after 500 ms.
        if (curr == 1 && statusTextView != null)
            statusTextView.postDelayed(() -> {
                        UpdateTagButtonsState();
                    }
                    , 500);
    }

    private boolean onTabTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String currentTabTag = tabHost.getCurrentTabTag();
            String touchedTabTag = (String) v.getTag();
            // The view's tag must be a non-null String. "tab1" makes the tracks list the panel's
            // scrollable view, and any other tag selects the points list.
            if (touchedTabTag.equals("tab1")) {
                ListView tracks_listview = this.findViewById(R.id.tracks_listview);
                sliding_layout.setScrollableView(tracks_listview);
            } else {
                ListView points_listview = this.findViewById(R.id.points_listview);
                sliding_layout.setScrollableView(points_listview);
            }

            // Tapping the current tab again toggles the panel between collapsed and anchored.
            // Tapping another tab only opens the panel when it is collapsed.
            if (currentTabTag != null && currentTabTag.equalsIgnoreCase(touchedTabTag)) {
                if (sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            } else {
                if (sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
            }
        }
        // The touch is not consumed, so the tab widget still handles it and switches tabs.
        return false;
    }

    private void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            // GPS counts as lost when no self update has come within the request delay plus the
            // idle delay plus 5 s. For example, 10 s and 0 s give a limit of 15000 ms.
            int intervalSec = requestLocationDelaySec + GetNobodyWatchingDelay();
            long currentTime = Utils.GetCurrentUTCTime();
            if ((currentTime - lastSelfTimeUpd) > (intervalSec * 1000L + 5000)) {
                isGPSConnected = false;
            }
        }
        // The counts are reset on each call, so a failed status read shows 0/0.
        satellitesInFix = 0;
        satellites = 0;
        try {
            @SuppressLint("MissingPermission")
            GpsStatus status = AppState.getInstance().locationManager.getGpsStatus(null);
            if (status != null) {
                for (GpsSatellite satellite : status.getSatellites()) {
                    if (satellite.usedInFix()) {
                        satellitesInFix++;
                    }
                    satellites++;
                }
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        // Shown as satellites used in the fix over all satellites seen, for example 7/12.
        satellitesTextView.setText(satellitesInFix + "/" + satellites);
        UpdateStatusText();
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equalsIgnoreCase("autostart_switch")) {
            boolean boolValue = (Boolean) newValue;
            // Boot permissions are requested only when turning the switch on while autostart is
            // not yet enabled; 108 is the request code.
            if (boolValue && !isAutoStart)
                PermissionUtils.RequestBootPermissions(this, MY_ACCESS_BOOT_COMPLETED);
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
                return false;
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
                String groupNameError = Utils.IsGroupNameValid(newGroupName, appContext, AppState.getInstance().msm);
                if (groupNameError.length() > 0)
                    ShowToast(groupNameError);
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
                        SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                        editor.putString("groupid_text", validGroupName);
                        editor.apply();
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
            Bitmap bmp = Utils.DrawMarkerBitmap(CurrentDeviceName, markerColor, iconColorInd,
                    MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, false);
            preference.setIcon(new BitmapDrawable(getResources(), bmp));
            namePreference = preference;
        }

        // Keys are tested one after another, not with else-if; each key matches only one block
        // below.
        String str = newValue.toString();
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
                Bitmap bmp = Utils.DrawMarkerBitmap(CurrentDeviceName, markerColor, iconColorInd,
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
                Bitmap bmp = Utils.DrawMarkerBitmap(CurrentDeviceName, markerColor, iconColorInd,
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
                Bitmap bmp = Utils.DrawMarkerBitmap(CurrentDeviceName, markerColor, iconColorInd,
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
        // Only a zoom within this touch (a pinch) swallows the long press, not one the app made
        // itself (start, auto zoom).
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) osmZooming = false;
        // Returning false leaves the touch unconsumed, so the map still pans and zooms; only the
        // time of use is noted.
        return false;
    }

    private void onAuthTokenTask(Task task) {
        if (task.isSuccessful()) {
            MyPropertiesLib.getInstance().currentUser = mAuth.getCurrentUser();
        }
    }

    /**
     * The group is checked again because the first group may have changed while the download was
     * running.
     */
    private void onTrackFileDownloaded(String groupName, String trackPath, int itemCount,
            FileDownloadTask.TaskSnapshot taskSnapshot) {
        // Tracks of groups other than the current one are ignored
        if (!groupName.equals(Utils.GetFirstGroup())) {
            return;
        }
        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add(trackPath);
        StartToLoadDownloadedTracks(itemCount);
    }

    private void onTrackFileDownloadFailed(String groupName, int itemCount, Exception exception) {
        if (!groupName.equals(Utils.GetFirstGroup())) return;
        // An empty entry stands for this item so each listed file still adds exactly one entry.
        MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.add("");
        StartToLoadDownloadedTracks(itemCount);
        ShowToast(exception.getLocalizedMessage());
    }

    private void onTrackMetadataLoaded(String groupName, StorageReference item, int itemCount,
            StorageMetadata storageMetadata) {
        if (groupName.equals(Utils.GetFirstGroup())) {
            String DeviceID = storageMetadata.getCustomMetadata("DeviceID");// Retrieve custom metadata
            String UserName = storageMetadata.getCustomMetadata("UserName");// Retrieve custom metadata
            String fileName = storageMetadata.getName();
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
                    File cacheDir = getApplicationContext().getCacheDir();
                    File file = new File(cacheDir, fileName);
                    String trackOwner = groupName + "/" + UserName;
                    // Maps the cache path to "group/user", for example "riders/Alex".
                    MyPropertiesLib.getInstance().GPXtracksfromGroup.put(file.getPath(), trackOwner);
                    String trackPath = file.getPath();
                    // The file name comes from remote metadata, so it is only downloaded if it
                    // stays inside the cache folder and is not already listed.
                    if (isInsideFolder(cacheDir, file) && tracksAdapter.IsFilePathExistsInTrackList(trackPath) == false) {
                        // The entry is added at the top before the download ends, so later
                        // listings see the path as already present.
                        tracksAdapter.list.add(0, new Pair<String, String>(trackPath, ""));
                        tracksAdapter.notifyDataSetChanged();
                        item.getFile(file)
                                .addOnSuccessListener(taskSnapshot -> onTrackFileDownloaded(groupName, trackPath, itemCount, taskSnapshot))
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

    private void onGroupFilesListed(String groupName, ListResult listResult) {
        String firstGroup = Utils.GetFirstGroup();
        if (groupName.equals(firstGroup)) {
            // Every item gets itemCount, and each outcome (local path, downloaded path or empty
            // string) adds one entry to GPXtracksfromGroupToLoad.
            final int itemCount = listResult.getItems().size();
            for (StorageReference item : listResult.getItems()) {
                // All the items under listRef.
                item.getMetadata().addOnSuccessListener(storageMetadata -> onTrackMetadataLoaded(groupName, item, itemCount, storageMetadata))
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

    private void onAppRatingDone() {
        if (!MyPropertiesLib.getInstance().isTV)
            AppRater.app_launched(appContext);//show Ratin but  rate later
        // Consent is updated only when msm is set.
        if (AppState.getInstance().msm)
            UpdateConsentInformation();
    }

    private void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig, Task task) {
        ReadRemoteConfigParameters(remoteConfig);
    }

    private void onTrackSaved(BSProgressDialog busyDialog, String fileName, UploadTask.TaskSnapshot taskSnapshot) {
        Utils.HideProgressDiallog(busyDialog);
        // Mark the uploaded track as shared
        tracksAdapter.setShared(fileName, true); //true= Shared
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
        RequestIgnoreBatteryOptimizations();
    }

    /**
     * request chooses what is asked for: 1 all permissions, 2 beacon permissions, 3 route
     * recording; other values request nothing.
     */
    private void onGpsDataInfoOk(int request, int requestCode, DialogInterface button, int i) {
// Remember that the warning has been shown
        AppState.getInstance().gpsDataWarningShown = true;
        // This flag lives only in AppState, unlike the saved variant below.
        if (request == 1) {
            RequestAllPermissions();
        }
        if (request == 2) {
            RequestBeaconPermissions();
        }
        if (request == 3) {
            RequestPermissionsRoutRecord(requestCode);
        }
    }

    private void onGpsDataInfoOkSaved(int request, int requestCode, DialogInterface button, int i) {
// Persist that the GPX data warning has been shown
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Unlike the flag above, this is kept in the default preferences across restarts.
        editor.putBoolean("gpsdatainfogpx", true);
        editor.apply();
        if (request == 1) {
            RequestAllPermissions();
        }
        if (request == 2) {
            RequestBeaconPermissions();
        }
        if (request == 3) {
            RequestPermissionsRoutRecord(requestCode);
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
                    String newSnippet = "";
                    // The offline prefix is read from the old snippet and written again, so a
                    // member stays marked offline across refreshes.
                    if(isOffline) newSnippet = getResources().getString(R.string.off) + " ";
                    newSnippet = newSnippet + Utils.DiffToString(elapsedTime, this);
                    if(snippet!=null){
                        // Only the first line is replaced. Everything from the first line
                        // separator on, separator included, is kept. For example, "5 min\nSpeed
                        // 20" becomes "<new age>\nSpeed 20".
                        snippet = snippet.substring(snippet.indexOf(System.lineSeparator()));
                        newSnippet = newSnippet + snippet;
                    }
                    marker.setSnippet(newSnippet);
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
                    String newSnippet = "";
                    if(isOffline) newSnippet = getResources().getString(R.string.off) + " ";
                    newSnippet = newSnippet + Utils.DiffToString(elapsedTime, this);
                    snippet = snippet.substring(snippet.indexOf(System.lineSeparator()));
                    newSnippet = newSnippet + snippet;
                    marker.setSnippet(newSnippet);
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
    private void onGpxFilesListRefreshed(String status) {
        updatingGPXFilesList=false;
        if(!wantUpdateGPXFilesListOnesMore) {
            if (wantLoadSharedGPXTracks) {
                wantLoadSharedGPXTracks = false;
                LoadSharedGPXTracks();
            }
            SendDataToMobileUtils.RequestGPXFilesFromWearOS(appContext);
            startTrackDescriptionLoader(status);
        }
        if(wantUpdateGPXFilesListOnesMore){
            wantUpdateGPXFilesListOnesMore=false;
            UpdateGPXFilesList();
        }
    }
    private void startTrackDescriptionLoader(String loadingKey){
        TrackDescriptionLoader trackDescriptionLoader =
                new TrackDescriptionLoader(tracksAdapter, getApplicationContext(), result -> onTrackDescriptionLoaded(this, (String) result));
        trackDescriptionLoader.execute();
    }

    // Called when startTrackDescriptionLoader's run, after each finished scan of the GPX files,
    // ends; the other loader runs pass no callback, so nothing more is done here.
    private static void onTrackDescriptionLoaded(MapsActivity ma, String result) {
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

    private void onShareTrackDataLoaded(StorageMetadata metadata) {
        String deviceID = metadata.getCustomMetadata("DeviceID");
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
        // Cleaned first (CleanGroupName), as the dialog's check and the settings screen do.
        UpdateStringSettings("groupid_text",
                Utils.GetValidGroupName(Utils.CleanGroupName(input.getText().toString()),AppState.getInstance().msm, defaultGroup));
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
                    String groupNameError = Utils.IsGroupNameValid(newName, activity, AppState.getInstance().msm);
                    if(!groupNameError.isEmpty()){
                        input.setError(groupNameError);
                        // newGrDialog is assigned only when builder.show() returns, so text events
                        // before that find no dialog. That is why each use is null-checked.
                        if(newGrDialog !=null)newGrDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        return;
                    }
                    // A name that passes the format check is still rejected if it exists in
                    // ALLGROUPS. UpdateAllGroups is called when the dialog opens to refresh that
                    // list.
                    if(AutoCompletePreference.ALLGROUPS.contains(newName)){
                        input.setError(getString(R.string.group_already_exists));
                        if(newGrDialog !=null)newGrDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else{
                        input.setError(null);
                        if(newGrDialog !=null)newGrDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            input.setOnFocusChangeListener((v, hasFocus) -> onNewGroupInputFocusChanged(v, hasFocus));
            builder.setView(viewInflated);
            builder.setPositiveButton( R.string.ok,   (d, whichButton) -> onNewGroupConfirmed(input, d, whichButton));
            builder.setNegativeButton( R.string.cancel,   (d, whichButton) -> d.cancel());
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
            // For non-public groups, the chosen group moves to the front of GROUPS.
            if(!AutoCompletePreference.PUBLICGROUPS.contains(groupName)) {
                // Removed by name: the chooser's row number is no GROUPS index, as msm hides multi-group
                // names from the chooser.
                AutoCompletePreference.GROUPS.remove(groupName);
                AutoCompletePreference.GROUPS.add(0, groupName);
            }
            GroupChangeTask changeGroupTask = new GroupChangeTask(groupName);
            changeGroupTask.execute();
        }
    }

    private void onInvitationLinkReceived(PendingDynamicLinkData pendingDynamicLinkData) {
        try {
            if (pendingDynamicLinkData != null) {
                Uri deepLink = pendingDynamicLinkData.getLink();
                if (deepLink != null) {
                    String deepLinkText = deepLink.toString();
                    if (!deepLinkText.isEmpty()) {
                        Uri uri = Uri.parse(deepLinkText);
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

    private void onMarkerOSMMove(ObjectAnimator longitudeAnimator, TrackMarker marker, ValueAnimator latitudeAnimator) {
        try{
            float latVal = (float) latitudeAnimator.getAnimatedValue();
            float lngVal = (float) longitudeAnimator.getAnimatedValue();
            // This listener serves the latitude animator, the variant below the longitude one. Any
            // failure skips only that frame.
            marker.setPosition(new GeoPoint(latVal, lngVal));
            osmMap.invalidate();
        }
        catch(Exception e){

        }
    }

    private void onMarkerOSMMoveSwapped(ObjectAnimator latitudeAnimator, TrackMarker marker, ValueAnimator longitudeAnimator) {
        try{
            float lngVal = (float) longitudeAnimator.getAnimatedValue();
            float latVal = (float) latitudeAnimator.getAnimatedValue();
            marker.setPosition(new GeoPoint(latVal, lngVal));
            osmMap.invalidate();
        }
        catch(Exception e){

        }
    }

    private void onPolylineOSMMove(ObjectAnimator latitudeAnimator, ObjectAnimator longitudeAnimator, TrackPolyline circle, ValueAnimator accuracyAnimator) {
        try{
            float latVal = (float) latitudeAnimator.getAnimatedValue();
            float lngVal = (float) longitudeAnimator.getAnimatedValue();
            float accuracyVal = (float) accuracyAnimator.getAnimatedValue();


            // Each frame rebuilds the polyline points from the animated centre and radius, then
            // redraws the map.
            circle.setPoints(Polygon.pointsAsCircle(new GeoPoint(latVal, lngVal),
                    accuracyVal));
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
            int trackIndex = MyPropertiesLib.getInstance().GPXtracksStartPoints.indexOf(marker);
            if (trackIndex<0)trackIndex=MyPropertiesLib.getInstance().GPXtracksEndPoints.indexOf(marker);
            if (trackIndex>=0){
                Marker finishMarker = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(trackIndex);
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

    /**
     * Fits the camera to every point in a KML file. Any failure (unreadable file, a LookAt without
     * latitude or longitude, no points at all) is logged and the camera stays where it is.
     */
    private void moveCameraToKml(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities of the loaded file from being resolved
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            // Together with the disabled external entities above, entity references stay
            // unexpanded in the parsed tree.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            document.getDocumentElement().normalize();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            NodeList lookAtList = document.getElementsByTagName("LookAt");
            for (int i = 0; i < lookAtList.getLength(); i++) {
                Element lookAt = (Element) lookAtList.item(i);
                // item(0) is null when the tag is missing, and the resulting exception aborts the
                // whole file, not just this LookAt.
                Element latitudeElement = (Element) lookAt.getElementsByTagName("latitude").item(0);
                double lat = Double.parseDouble(getCharacterDataFromElement(latitudeElement));
                Element longitudeElement = (Element) lookAt.getElementsByTagName("longitude").item(0);
                double lng = Double.parseDouble(getCharacterDataFromElement(longitudeElement));
                boundsBuilder.include(new LatLng(lat, lng));
            }

            // also parse "coordinates":
            NodeList coordList = document.getElementsByTagName("coordinates");

            for (int i = 0; i < coordList.getLength(); i++) {
                Element coordElement = (Element) coordList.item(i);
                String coords = coordElement.getTextContent();
                // KML tuples are "lon,lat[,alt]" separated by any white space.
                StringTokenizer stringTokenizer = new StringTokenizer(coords, " \t\r\n");
                if (stringTokenizer.countTokens() > 0) {
                    while (stringTokenizer.hasMoreTokens()) {
                        String latln = stringTokenizer.nextToken();
                        if (latln == null || latln.isEmpty()) {
                            continue;
                        }
                        StringTokenizer tupleTokenizer = new StringTokenizer(latln, ",");
                        // A malformed line is logged and skipped, so one bad point does not
                        // discard the rest of the file.
                        try {
                            double lng = Double.parseDouble(tupleTokenizer.nextToken());
                            double lat = Double.parseDouble(tupleTokenizer.nextToken());
                            boundsBuilder.include(new LatLng(lat, lng));
                        }catch (Exception e) {
                            System.err.println(e.getLocalizedMessage());
                        }
                    }
                }
            }

            // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included,
            // which the outer catch turns into "no camera move".
            LatLngBounds bounds = boundsBuilder.build();

            MoveCamera(bounds);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }

    }

    /**
     * Animates an OSM marker and its accuracy circle to a new fix. While a previous animation is
     * running, the circle outline still jumps to the new fix but the marker does not move.
     */
    private void moveMarkerOSM(TrackMarker marker, final double lat, final double lng, float resultAccuracy, TrackPolyline circle) {

        if (marker == null) {
            return;
        }

        // 900 ms normally. 10 ms while a path is drawn or a GPX file is loaded, so the marker
        // keeps up with rapid updates.
        long duration = 900;
        if (MyPropertiesLib.getInstance().isPathOn || MyPropertiesLib.getInstance().gpxFilePath != null) {
            duration = 10;
        }

        if (circle != null) {
            circle.setPoints(Polygon.pointsAsCircle(new GeoPoint(lat, lng), resultAccuracy));
        }

        if (!isMoving) {
            final double startLatitude = marker.getPosition().getLatitude();
            final double startLongitude = marker.getPosition().getLongitude();
            // The circle's tag must already hold the last accuracy as a Float. It is rewritten
            // with the new accuracy when the animation ends or is cancelled.
            final double startAccuracy = ((Float) circle.getTag()).floatValue();
            // Animators without a target are used only as value sources; the update listeners
            // apply the values. Coordinates pass through float here.
            ObjectAnimator latitudeAnimatorOSM = ObjectAnimator.ofFloat(null, "", (float) startLatitude, (float) lat);
            ObjectAnimator longitudeAnimatorOSM = ObjectAnimator.ofFloat(null, "", (float) startLongitude, (float) lng);
            ValueAnimator accuracyAnimatorOSM = ObjectAnimator.ofFloat(null, "", (float) startAccuracy, resultAccuracy);
            final float finalResultAccuracy = resultAccuracy;
            final TrackPolyline finalCircle = circle;
            final TrackMarker finalMarker = marker;
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(latitudeAnimatorOSM, longitudeAnimatorOSM, accuracyAnimatorOSM);
            animatorSet.setDuration(duration);
            latitudeAnimatorOSM.addUpdateListener(animation -> onMarkerOSMMove(longitudeAnimatorOSM, finalMarker, animation));
            longitudeAnimatorOSM.addUpdateListener(animation -> onMarkerOSMMoveSwapped(latitudeAnimatorOSM, finalMarker, animation));
            accuracyAnimatorOSM.addUpdateListener(animation -> onPolylineOSMMove(latitudeAnimatorOSM, longitudeAnimatorOSM, finalCircle, animation));
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isMoving = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isMoving = false;
                    finalCircle.setTag(finalResultAccuracy);
                    // End and cancel both snap the marker to the exact double target, so the final
                    // position does not depend on the float interpolation.
                    finalMarker.setPosition(new GeoPoint(lat, lng));
                    osmMap.invalidate();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isMoving = false;
                    finalCircle.setTag(finalResultAccuracy);
                    finalMarker.setPosition(new GeoPoint(lat, lng));
                    osmMap.invalidate();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }


    private void setNewTab(TabHost tabHost, String tag, final int title, int contentId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title, tag));
        tabSpec.setContent(contentId);
        tabHost.addTab(tabSpec);
    }

    /**
     * Stores the list in the "Groups" preferences as key+"size" plus one entry per index. For
     * example, key "g" and ["a","b"] give gsize=2, g0="a", g1="b".
     */
    public static void setSharedPreferenceStringList(Context context,
                                                     String key, List<String> values) {
        SharedPreferences prefs = context.getSharedPreferences(GROUPS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Entries at indices at or beyond the new size are left in the file, so readers must rely
        // on the stored size.
        editor.putInt(key + "size", values.size());
        editor.commit();
        for (int i = 0; i < values.size(); i++) {
            prefs = context.getSharedPreferences(GROUPS, Activity.MODE_PRIVATE);
            editor = prefs.edit();
            editor.putString(key + i, values.get(i));
            // commit() writes synchronously, once for the size and once per element.
            editor.commit();
        }
    }

    private void setUpNavigationDrawerView() {
        navigationView.setNavigationItemSelectedListener(
                item -> {

                    // Returning true when storage permission is not yet granted also skips
                    // UpdateStatusText below.
                    if (item.getItemId() == R.id.loadKMZ) {
                        mDrawerLayout.closeDrawers();
                        if (!RequestPermissionsStorage(appContext, MY_ACCESS_STORAGE_LOAD)) {
                            return true;
                        }
                        LoadKMZfile();
                    }

                    if (item.getItemId() == R.id.clearKMZ) {
                        mDrawerLayout.closeDrawers();
                        ClearKMZ();
                        ShowToast(getResources().getString(R.string.kmzRemoved));
                    }

                    // Each switch value written here is the inverse of the current field, not a
                    // value read from the switch view.
                    if (MyPropertiesLib.getInstance().isTV) {
                        // on TV the switch items are toggled from the menu item itself
                        if (item.getItemId() == R.id.path_switch) {
                            SetSettingsBooleanValue("path_switch", !MyPropertiesLib.getInstance().isPathOn);
                        } else if (item.getItemId() == R.id.autoZoom_switch) {
                            SetSettingsBooleanValue("autoZoom_switch", !isAutomaticZoomOn);
                        } else if (item.getItemId() == R.id.followSelected_switch) {
                            SetSettingsBooleanValue("followSelected_switch", !isFollowSelectedOn);
                        } else if (item.getItemId() == R.id.animation_switch) {
                            SetSettingsBooleanValue("animation_switch", !animateIcon);
                        } else if (item.getItemId() == R.id.beep_switch) {
                            SetSettingsBooleanValue("beep_switch", !makeBeep);
                        }
                    }

                    if (item.getItemId() == R.id.removeAds) {
                        mDrawerLayout.closeDrawers();
                        Intent intent = new Intent(appContext, SubscriptionActivity.class);
                        removeAddActivityResultLauncher.launch(intent);
                    } else if (item.getItemId() == R.id.exit) {
                        mDrawerLayout.closeDrawers();
                        // The flag is raised only for the duration of backPressed() and cleared
                        // right after.
                        ignoreDrawerCheck = true;
                        backPressed(); // exit
                        ignoreDrawerCheck = false;
                    } else if (item.getItemId() == R.id.user_manual) {
                        mDrawerLayout.closeDrawers();
                        try {

                            if (mFirebaseAnalytics != null && !initialization) {
                                mFirebaseAnalytics.logEvent(USERMANUAL_OPEN, null);
                            }

                            String url;
                            Locale locale = getLocale(appContext);
                            String language = locale.getLanguage();

                            // Russian gets its own manual page; every other language gets the
                            // default page.
                            if (language.equals(new Locale("ru").getLanguage())) {
                                url = "https://manual.example/?hl=ru"; // Russian page
                            } else {
                                url = "https://manual.example"; // page for other languages
                            }
                            Uri uriUrl = Uri.parse(url);
                            // The selector matches apps that open browsable http links, which
                            // keeps non-browser handlers of the manual link out of the chooser.
                            Intent browserSelector = new Intent().setAction(Intent.ACTION_VIEW)
                                    .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
                            Intent launchBrowser = new Intent();
                            launchBrowser.setAction(Intent.ACTION_VIEW);
                            launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                            launchBrowser.setData(uriUrl);
                            // let only a browser open the link
                            launchBrowser.setSelector(browserSelector);
                            startActivity(launchBrowser);

                        } catch (Exception e) {
                            ShowToast(e.getMessage());
                            System.err.println(e.getLocalizedMessage());
                        }
                    } else if (item.getItemId() == R.id.settings) {
                        settingsWasOpen = true;
                        // Default settings are written before the settings screen opens, so it
                        // finds every key present.
                        CheckAndWriteDefaultSettings();
                        mDrawerLayout.closeDrawers();
                        Intent intent = new Intent(getApplication(), SettingsActivity.class);
                        settingsActivityResultLauncher.launch(intent);
                    } else if (item.getItemId() == R.id.invite) {
                        mDrawerLayout.closeDrawers();
                        if (!initialization) {
                            LogEvent(INV, "create");
                        }
                        CreateAndShareShortLink();
                    } else if (item.getItemId() == R.id.sharelink) {
                        mDrawerLayout.closeDrawers();
                        if (!initialization) {
                            LogEvent(INV, "create");
                        }
                        CreateAndShareLink();
                    }

                    UpdateStatusText();

                    return true;
                });

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.ok, R.string.ok) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // The premium icon is shown only while AppState.msm is false, and is refreshed each
            // time the drawer opens.
            public void onDrawerOpened(View drawerView) {
                ImageView im = findViewById(R.id.nav_header_premiumIcon);
                if (im != null) {
                    if (!AppState.getInstance().msm) {
                        im.setVisibility(View.VISIBLE);
                    } else {
                        im.setVisibility(View.GONE);
                    }
                }
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The switches are located by fixed menu positions (1 to 9). Reordering the drawer menu
        // breaks these casts and the listener bindings.
        Menu m = navigationView.getMenu();
        itemBeaconSwitch = (SwitchCompat) m.getItem(1).getActionView();
        // On TV the beacon switch is forced off and disabled.
        if (MyPropertiesLib.getInstance().isTV) {
            itemBeaconSwitch.setChecked(false);
            itemBeaconSwitch.setEnabled(false);
        } else {
            itemBeaconSwitch.setEnabled(true);
            itemBeaconSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // ignoreBeaconSwitch suppresses the settings write when the checked state is
                // changed from code rather than by the user.
                if (!ignoreBeaconSwitch) {
                    SetSettingsBooleanValue("beacon_switch", isChecked);
                }
            });
        }

        itemPathSwitch = (SwitchCompat) navigationView.getMenu().getItem(2).getActionView();
        // isChecked is ignored. The stored value is the negation of the current field, and the
        // check below reads the field after that call.
        itemPathSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("path_switch", !MyPropertiesLib.getInstance().isPathOn);
            // Turning the path off also clears the paths already drawn.
            if (!MyPropertiesLib.getInstance().isPathOn) {
                ClearPathes();
            }
        });

        itemAutoZoomSwitch = (SwitchCompat) navigationView.getMenu().getItem(3).getActionView();
        itemAutoZoomSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("autoZoom_switch", !isAutomaticZoomOn);
            if (autozoomButton != null) {
                // The on-map autozoom button is hidden while automatic zoom is on and shown while
                // it is off.
                autozoomButton.setVisibility(isAutomaticZoomOn ? View.GONE : View.VISIBLE);
            }
            if (isAutomaticZoomOn) {
                AutoZoom(false);
            }
            // The new preferences are pushed to the wearable after every autozoom toggle.
            Utils.ReadSharedPreferencesAndSendToWear(this);
        });

        itemAutoRotateSwitch = (SwitchCompat) navigationView.getMenu().getItem(4).getActionView();
        itemAutoRotateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("autoRotate_switch", !isAutoRotateOn);

            // Turning rotation on re-runs AutoZoom. Turning it off sets the bearing back to 0
            // around the current map centre.
            if (isAutoRotateOn) {
                AutoZoom(false);
            } else {
                // Reset map orientation
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    // The Google map centre comes from the camera target. The OSM centre is
                    // converted to LatLng so both go through the same call.
                    updateCameraBearing(mMap.getCameraPosition().target, 0);
                } else {
                    updateCameraBearing(new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude()), 0);
                }
            }
        });

        itemFollowSelectedSwitch = (SwitchCompat) navigationView.getMenu().getItem(5).getActionView();
        itemFollowSelectedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("followSelected_switch", !isFollowSelectedOn);

            if (isFollowSelectedOn) {
                AutoZoom(false);
            }
        });

        itemAnimationSwitch = (SwitchCompat) navigationView.getMenu().getItem(6).getActionView();
        itemAnimationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("animation_switch", !animateIcon);
        });

        itemBeepSwitch = (SwitchCompat) navigationView.getMenu().getItem(7).getActionView();
        itemBeepSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SetSettingsBooleanValue("beep_switch", !makeBeep);
        });

        // The invite and share-link items are the first two entries of the submenu at position 8.
        // Both are hidden on TV.
        inviteItem = navigationView.getMenu().getItem(8).getSubMenu().getItem(0); // Get invite
        inviteItem.setVisible(AppState.getInstance().showInvitationItem && !MyPropertiesLib.getInstance().isTV);
        shareLinkItem = navigationView.getMenu().getItem(8).getSubMenu().getItem(1); // Get sharelink
        shareLinkItem.setVisible(!MyPropertiesLib.getInstance().isTV);


        itemKmzVisSwitch = (SwitchCompat) navigationView.getMenu().getItem(9).getSubMenu().getItem(1).getActionView();
        // Unlike the other switches, this one takes isChecked directly.
        itemKmzVisSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppState.getInstance().isKmzVisible = isChecked;
            if (AppState.getInstance().isKmzVisible) {
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    for (int i = 0; i < AppState.getInstance().KMZOverlays.size(); i++) {
                        // For Google overlays, transparency 0 shows them fully and 1 hides them.
                        AppState.getInstance().KMZOverlays.get(i).setTransparency(0);
                    }
                } else {
                    for (int i = 0; i < AppState.getInstance().KMZOverlaysOSM.size(); i++) {
                        AppState.getInstance().KMZOverlaysOSM.get(i).setTransparency(0);
                    }
                }
                // The stored overlay data gets the same transparency, so it matches the visible
                // state.
                for (int i = 0; i < AppState.getInstance().KMZOverlaysDatas.size(); i++) {
                    AppState.getInstance().KMZOverlaysDatas.get(i).transparency = 0;
                }

            } else {
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    for (int i = 0; i < AppState.getInstance().KMZOverlays.size(); i++) {
                        AppState.getInstance().KMZOverlays.get(i).setTransparency(1);
                    }
                } else {
                    for (int i = 0; i < AppState.getInstance().KMZOverlaysOSM.size(); i++) {
                        AppState.getInstance().KMZOverlaysOSM.get(i).setTransparency(1);
                    }
                }

                for (int i = 0; i < AppState.getInstance().KMZOverlaysDatas.size(); i++) {
                    AppState.getInstance().KMZOverlaysDatas.get(i).transparency = 1;
                }
            }
        });
        // Enabled only when at least one overlay list, Google or OSM, is non-empty.
        itemKmzVisSwitch.setEnabled(!(AppState.getInstance().KMZOverlays.isEmpty() && AppState.getInstance().KMZOverlaysOSM.isEmpty()));
        // Checked state is set after the listener is attached, so this call runs the listener once
        // with the current visibility.
        itemKmzVisSwitch.setChecked(AppState.getInstance().isKmzVisible);

    }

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

        statusTextView.postDelayed(() -> {
            flashGroupNameText();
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
            osmMap.getController().animateTo(new GeoPoint(target.latitude, target.longitude),
                    osmMap.getZoomLevelDouble(), 500L, 360.0f - bearing);
        }
    }

    private void showFriend(String id, String name, double latitude, double longitude, float speed, int bearing,
                            long fixTime, int accuracy, int altitude, int batteryLevel, int markerColor, long currentTime,
                            boolean animate, boolean alarm) {
        // Returns early when the Google map is null, so OSM markers are not updated either in that
        // case. It also returns early when no group is selected.
        if (mMap == null || MyPropertiesLib.getInstance().CurrentGroupID.isEmpty()) return;
        try {
            LatLng location = new LatLng(latitude, longitude);

            float alpha = Utils.GetAlpha(fixTime, currentTime, minutesToShow);

            // long ids belong to shared tag points
            if (id.length() > 35) {
                int tagColorIndex = 0;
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
                    ArrayList<String> list = Utils.jsonStringToArray(name);
                    if (list.size() > 0) title = list.get(0);
                    if (list.size() > 1) snippet = list.get(1);
                    title = "*" + title + "*";
                    // Tag point icons use only the second index of the color code.
                    tagColorIndex = Utils.getSecondDozen(markerColor);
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
                        SetTagMarkerIcon(newPointMarker, tagColorIndex);
                        if (newPointMarker != null) {
                            Utils.UpdateMarkerInfoWindowAnchor(newPointMarker, cameraBearing);
                            newPointMarker.setTag(id);
                        }
                        otherTagsMap.put(id, newPointMarker);
                        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
                            TrackMarker otherPointMarker = new TrackMarker(osmMap, markerOptions, this);
                            otherPointMarker.setTag(id);
                            UpdateMarkerInfoWindowAnchorOSM(otherPointMarker);
                            SetTagMarkerIconOSM(otherPointMarker, tagColorIndex);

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
                                SetTagMarkerIcon(old, tagColorIndex);
                                // Calling showInfoWindow again redraws an open window so it shows
                                // the new title and snippet.
                                if (old.isInfoWindowShown()) old.showInfoWindow();
                            }
                        }
                        if (otherTagsMapOSM.containsKey(id)) {
                            TrackMarker old = otherTagsMapOSM.get(id);
                            if (old != null) {
                                old.setPosition(new GeoPoint(location.latitude, location.longitude));
                                old.setTitle(title);
                                old.setSnippet(snippet);
                                old.setAlpha(alpha);
                                SetTagMarkerIconOSM(old, tagColorIndex);
                                if (old.isInfoWindowShown()) old.showInfoWindow();
                            }
                        }
                    }
                }
                UpdateTagButtonsState();
            } else {
                int textColorIndex;
                int iconColorIndex;
                // True for codes 100 to 999 inclusive. This flag is passed on to icon and snippet
                // drawing.
                boolean isLocationOff = markerColor > 99 && markerColor < 1000;
                textColorIndex = Utils.getFirstDozen(markerColor);
                iconColorIndex = Utils.getSecondDozen(markerColor);
                int textColor;

                // Index 0 selects a per-marker text color: the ID-derived color when textColorIndex
                // is 0, otherwise palette entry textColorIndex. Any other index uses the map type's
                // text color.
                if (MyPropertiesLib.getInstance().markersTextColorInd == 0) {
                    textColor = (textColorIndex == 0) ?
                            Utils.GetColorFromID(appContext, id, CurrentDeviceID) :
                            Utils.getColorFromIndex(textColorIndex);
                } else {
                    textColor = Utils.GetTextColor(appContext, MyPropertiesLib.getInstance().mapType);
                }
                // draw path
                if (MyPropertiesLib.getInstance().isPathOn && accuracy > 0 && accuracy < reliableAccuracy) {
                    DrawPath(id, location, textColorIndex == 0 && iconColorIndex == 0 ? Utils.GetColorFromID(appContext, id, CurrentDeviceID) : iconColorIndex == 0 ? Utils.getColorFromIndex(textColorIndex) : Utils.getColorFromIndex(iconColorIndex));
                }
                // draw accuracy circle
                if (MyPropertiesLib.getInstance().IsGoogleMaps())
                    DrawCircle(id, location, accuracy);
                if (MyPropertiesLib.getInstance().IsOSM())
                    DrawCircleOSM(id, location, accuracy);
                // draw speed vector
                bearing = bearing % 360;
                float bearingFl = (float) bearing;
                DrawSpeedVector(id, location, speed, bearingFl, iconColorIndex, alpha, altitude);
                // build snippet
                String snippet = Utils.GetSnippetText(speed, fixTime, currentTime, altitude,
                        batteryLevel, bearing, isLocationOff, this);
                // zIndex orders markers by age so newer fixes draw above older ones. With
                // minutesToShow 30, a fix 5 minutes old gets 25. A timestamp ahead of currentTime
                // is capped at minutesToShow.
                long mins = TimeUnit.MILLISECONDS.toMinutes(currentTime) - TimeUnit.MILLISECONDS.toMinutes(fixTime);
                float zIndex = (float) (minutesToShow - mins);
                if (zIndex > minutesToShow) zIndex = minutesToShow;
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    if (markersMap.containsKey(id)) {
                        Marker old = markersMap.get(id);
                        old.setPosition(location);
                        old.setRotation(bearingFl);
                        Utils.UpdateMarkerInfoWindowAnchor(old, cameraBearing);
                        int oldColor = markersColorsMap.get(id);
                        String oldTitle = old.getTitle();
                        // The icon bitmap is rebuilt only when the title changes (ignoring case)
                        // or the color code changes. Other updates reuse the existing icon.
                        if ((oldTitle != null && name != null && !name.equalsIgnoreCase(oldTitle)) || oldColor != markerColor) {
                            old.setIcon(Utils.DrawBitmap(name, textColor, iconColorIndex, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, isLocationOff));
                            markersColorsMap.put(id, markerColor);
                        }
                        old.setTitle(name);
                        old.setSnippet(snippet);
                        // The tag holds the fix timestamp, replacing the id tag used by tag point
                        // markers.
                        old.setTag(fixTime);
                        old.setAlpha(alpha);
                        old.setZIndex(zIndex);
                        if (old.isInfoWindowShown()) old.showInfoWindow();
                        if (animate)
                            DrawAnimatedCircle(id);
                        if (alarm && toneGen != null)
                            Utils.MakeSound(speed);
                        if (isFollowSelectedOn && old.isInfoWindowShown()) AutoZoom(false);
                    } else {
                        BitmapDescriptor bmp = Utils.DrawBitmap(name, textColor, iconColorIndex, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, isLocationOff);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .title(name)
                                .snippet(snippet)
                                .icon(bmp)
                                .anchor(0.5f, 0.5f)
                                .rotation(bearingFl)
                                .flat(true)
                                .zIndex(zIndex);

                        Marker newMarker = mMap.addMarker(markerOptions);
                        newMarker.setTag(fixTime);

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
                        int oldColor = markersColorsMap.get(id);
                        String oldTitle = old.getTitle();
                        if ((oldTitle != null && name != null && !name.equalsIgnoreCase(oldTitle)) || oldColor != markerColor) {
                            Bitmap bitmap = Utils.DrawMarkerBitmap(name, textColor, iconColorIndex, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, isLocationOff);
                            old.setIcon(new BitmapDrawable(getResources(), bitmap));
                            markersColorsMap.put(id, markerColor);
                        }
                        old.setPosition(new GeoPoint(location.latitude, location.longitude));
                        old.setRotation(bearingFl);
                        UpdateMarkerInfoWindowAnchorOSM(old);
                        old.setTitle(name);
                        old.setSnippet(snippet);
                        old.setTag(fixTime);
                        old.setAlpha(alpha);

                        if (old.isInfoWindowShown()) old.showInfoWindow();
                        if (animate)
                            DrawAnimatedCircleOSM(id);
                        if (alarm && toneGen != null)
                            Utils.MakeSound(speed);
                        if (isFollowSelectedOn && old.isInfoWindowShown()) AutoZoom(false);
                    } else {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(location)
                                .title(name)
                                .snippet(snippet)
                                .anchor(0.5f, 0.5f)
                                .rotation(bearingFl)
                                .flat(true)
                                .zIndex(zIndex);
                        TrackMarker newMarker = new TrackMarker(osmMap, markerOptions, this);

                        Bitmap bitmap = Utils.DrawMarkerBitmap(name, textColor, iconColorIndex, MyPropertiesLib.getInstance().markerType, this, iconSize, displayDensity, isLocationOff);
                        newMarker.setIcon(new BitmapDrawable(getResources(), bitmap));
                        newMarker.setTag(fixTime);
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
                        String trackName = endPoint.getTitle().replace("\n", "");

                        // Matches by file name without ".gpx" against the title without newlines.
                        // For example, path "/tracks/ride.gpx" gives "ride", and title "ride\n"
                        // gives "ride". Any extension is cut, as the title drops it (GpxLoadTask).
                        if (startPoint != null && trackName.equals(new File(filename).getName().replaceFirst("[.][^.]+$", ""))) {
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
                                DrawSpeedGraph(trackName);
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
                        String trackName = endPoint.getTitle().replace("\n", "");

                        if (startPoint != null && trackName.equals(new File(filename).getName().replaceFirst("[.][^.]+$", ""))) {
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
                                DrawSpeedGraph(trackName);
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
            mFirebaseAnalytics.logEvent(EVENT_PREFIX + name + "_" + value, null);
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
                int trackIndex = AppState.getInstance().GPXtracksStartPointsOSM.indexOf(marker);
                if (trackIndex < 0)
                    trackIndex = AppState.getInstance().GPXtracksEndPointsOSM.indexOf(marker);
                if (trackIndex >= 0) {
                    TrackMarker endPoint = AppState.getInstance().GPXtracksEndPointsOSM.get(trackIndex);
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
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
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
                statusTextView.postDelayed(this::resetIgnoreInfoWindowClosed, 500);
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
            LogEvent(REWARDED_AD, "tappx", "show");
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

        builder.setTitle(getString(R.string.choose_the_group));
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
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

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
                    descrTV.setVisibility(View.GONE);
                else {
                    descrTV.setText(names.get(position).d);
                    descrTV.setVisibility(View.VISIBLE);
                }
                ImageView iconIV = view.findViewById(R.id.iconIV);
                // INVISIBLE rather than GONE keeps the space for the icon, so names stay aligned.
                if (AutoCompletePreference.PUBLICGROUPS.contains(name))
                    iconIV.setVisibility(View.VISIBLE);
                else {
                    iconIV.setVisibility(View.INVISIBLE);
                }
                return view;
            }
        };
        builder.setAdapter(groupsAdapter, (dialog, which) -> onGroupItemSelected(names, dialog, which));
        builder.show();
    }

    public Action getIndexApiAction() {
        return Actions.newView("Enduro Tracker", "http://maps-app.example");
    }

    public List<String> getSharedPreferenceStringList(Context context, String key) {
        // The list is stored as a count under key+"size" plus one entry per index. For example,
        // key "g" with size 2 reads "g0" and "g1". A missing entry reads as "" and a missing count
        // as an empty list.
        int size = context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getInt(key + "size", 0);
        List<String> list = new ArrayList<>();

        for (int i = 0; i < size; i++)
            list.add(context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getString(key + i, ""));

        return list;
    }

    public void mapMoveDownClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            // The Google step is 1/8 of the visible latitude span, and the OSM step is 1/10. A
            // span of 0.8° gives a 0.1° step on Google and 0.08° on OSM.
            double step = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lat = loc.latitude - step;
            loc = new LatLng(lat, loc.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        // Each branch runs only when its map is non-null. The current zoom level is kept.
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double step = Math.abs(osmMap.getProjection().getSouthWest().getLatitude() - osmMap.getProjection().getNorthEast().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lat = loc.latitude - step;
            AnimateCameraOSM(new LatLng(lat, loc.longitude), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveLeftClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            // Left and right moves also use the latitude span as the longitude step.
            double step = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lng = loc.longitude - step;
            loc = new LatLng(loc.latitude, lng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double step = Math.abs(osmMap.getProjection().getSouthWest().getLatitude() - osmMap.getProjection().getNorthEast().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lng = loc.longitude - step;
            AnimateCameraOSM(new LatLng(loc.latitude, lng), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveRightClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            double step = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lng = loc.longitude + step;
            loc = new LatLng(loc.latitude, lng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double step = Math.abs(osmMap.getProjection().getSouthWest().getLatitude() - osmMap.getProjection().getNorthEast().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lng = loc.longitude + step;
            AnimateCameraOSM(new LatLng(loc.latitude, lng), osmMap.getZoomLevelDouble());
        }
    }

    public void mapMoveUpClick(View v) {
        if (MyPropertiesLib.getInstance().IsGoogleMaps() && mMap != null) {
            double step = Math.abs(mMap.getProjection().getVisibleRegion().farRight.latitude - mMap.getProjection().getVisibleRegion().nearLeft.latitude) / 8;
            LatLng loc = mMap.getCameraPosition().target;
            double lat = loc.latitude + step;
            loc = new LatLng(lat, loc.longitude);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mMap.getCameraPosition().zoom));
        }
        if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            double step = Math.abs(osmMap.getProjection().getSouthWest().getLatitude() - osmMap.getProjection().getNorthEast().getLatitude()) / 10;
            LatLng loc = new LatLng(osmMap.getMapCenter().getLatitude(), osmMap.getMapCenter().getLongitude());
            double lat = loc.latitude + step;
            AnimateCameraOSM(new LatLng(lat, loc.longitude), osmMap.getZoomLevelDouble());
        }
    }

    public void mapTypeClick(View v) {
        String[] items = MyPropertiesLib.getInstance().IsGoogleMaps() ? getResources().getStringArray(R.array.listArray) : getResources().getStringArray(R.array.listArrayOSM);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.map_type);
        // mapType is 1-based, while the dialog index is 0-based. For example, mapType 1 checks the
        // first item.
        builder.setSingleChoiceItems(items, MyPropertiesLib.getInstance().mapType - 1, (dialog, which) -> onMapTypeSelected(dialog, which));
        builder.show();
    }

    public void nextMarker(View v) {
        SelectMarker(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onApplyTag(View view) {
        ApplyTag();
    }

    public void onClearTracks(View view) {
        if (this.osmMap != null) {
            TrackInfoWindow.closeAllInfoWindowsOn(this.osmMap);
        }
        ClearTracksDataFromMap();
        // clean gpx list button
        MyPropertiesLib.getInstance().GpxTracksOnTheMap.clear();
        if (tracksAdapter != null)
            tracksAdapter.notifyDataSetChanged();
        try {
            MyPropertiesLib.getInstance().GPXtracksList.clear();
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        try {
            ClearLineBetweenMarkers();
            SetSeekBarTrackData(null);
            if (MyPropertiesLib.getInstance().gpxFilePath == null) {
                FillTrackParameterValues(null, null);
            }
            ClearGraphs();
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        if (MyPropertiesLib.getInstance().IsOSM()) {
            if (selfMarkerOSM != null && MyPropertiesLib.getInstance().gpxFilePath != null) {
                selfMarkerOSM.showInfoWindow();
                FillTrackParameterValues((new File(MyPropertiesLib.getInstance().gpxFilePath)).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }

        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            if (selfMarker != null && MyPropertiesLib.getInstance().gpxFilePath != null) {
                selfMarker.showInfoWindow();
                FillTrackParameterValues((new File(MyPropertiesLib.getInstance().gpxFilePath)).getName(), MyPropertiesLib.getInstance().recordingStr);
            }
        }
        ShowToast(getResources().getString(R.string.trackDataRemoved));
        SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);
        UpdateShareTrackButtonState();
        ClearGPXTrackToWear();
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
        }
        SplashScreen.installSplashScreen(this);
        MyPropertiesLib.getInstance().isTV = PermissionUtils.isDirectToTV(this);
        EdgeToEdge.enable(this);
        if (MyPropertiesLib.getInstance().isTV) {
            AppState.getInstance().requestPermissionStorage = false;
        }

        MyPropertiesLib.getInstance().isCreation = true;

        storagePath = Utils.GetExternalStoragePath(this);

        CreateSettingsActivityResultLauncher();

        CreateRemoveAddActivityResultLauncher();

        CurrentDeviceID = Utils.getCurrentDeviceID(this, true);
        ReadConfig();
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            ShowToast(e.getLocalizedMessage());
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MapsActivity.forwardBackPressed(MapsActivity.this);
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this, callback);

        inBackground = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                inBackground = intent.getBooleanExtra("hide", false);
                if (inBackground) {
                    moveTaskToBack(true);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        appContext = this;
        activity = this;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        try {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

            EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            mFirebaseAnalytics.setConsent(consentSettings);
        } catch (Exception ex) {
        }

        SignIn();

        SharedPreferences settings = getSharedPreferences("startInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("started", true);
        editor.apply();

        MyPropertiesLib.getInstance().canShowEmoji = Utils.canShowFlagEmoji();
        // Configures the Maps SDK for Android to use the legacy renderer.
        try {
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
        } catch (Exception ex) {
            ShowToast(ex.getLocalizedMessage());
        }

        isServicesAvailable = ServicesAvailable();

        if (!isServicesAvailable) {
            return;
        }


        AutoCompletePreference.SetGroups(getSharedPreferenceStringList(this, GROUPS_LIST));
        AutoCompletePreference.SetPublicGroups(getSharedPreferenceStringList(this, PUBLIC_GROUPS_LIST));
        UpdatePublicGroupList();

        if (MyPropertiesLib.getInstance().FirstCreation) {
            Utils.UpdateTimeOffset();

            if (!IsGPSInfoDialogShown() || !PermissionUtils.CheckAllPermissions(this)) {
                permissionsOK = false;
                ShowGPSDataInfo(1, 0);
                MyPropertiesLib.getInstance().FirstCreation = false;
                return;
            }
        }

        MyPropertiesLib.getInstance().FirstCreation = false;

        if (MyPropertiesLib.getInstance().isTV) {
            minOSMZoomLevel = 3;
        }

        Initialize();

        dataClient = Wearable.getDataClient(this);
        dataClient.addListener(this);

        MyPropertiesLib.getInstance().isCreation = false;
        Utils.ReadSharedPreferencesAndSendToWear(this);
    }


    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                if (dataItem.getUri().getPath() != null && dataItem.getUri().getPath().startsWith("/et_send_gpx_files_to_mobile")) {
                    try {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap dataMap = dataMapItem.getDataMap();

                        String fileName = dataMap.getString("file_name");
                        int totalArrLength = dataMap.getInt("total_arr_length");
                        int arrLength = dataMap.getInt("arr_length");
                        int curInd = dataMap.getInt("cur_ind");
                        long lastModified = dataMap.getLong("last_modified");

                        byte[] byteArray = dataMap.getByteArray("data_bytes");

                        if (byteArray != null && fileName != null) {
                            // Handle the first chunk
                            if (curInd == 0) {
                                sessionBytes = new byte[totalArrLength];
                                lastLenght = 0;
                                realInd = 0;
                                ShowToast(appContext.getString(R.string.transferring_gpx_files_from_wear_os));
                            }

                            if (sessionBytes != null && realInd == curInd) {
                                System.arraycopy(byteArray, 0, sessionBytes, lastLenght, byteArray.length);
                                lastLenght += byteArray.length;

                                if (curInd == arrLength - 1) {
                                    byte[] fileBytes = new String(sessionBytes).replaceAll("\u0000", "").getBytes();
                                    String dirPath = Utils.GetExternalStoragePath(appContext);
                                    File directory = new File(dirPath);
                                    if (directory.canWrite()) {
                                        fileName = new File(fileName).getName();
                                        File file = new File(directory, fileName);
                                        int counter = 2;
                                        while (file.exists()) {
                                            String numberedName = fileName.substring(0, fileName.indexOf(".")) + counter + fileName.substring(fileName.indexOf("."));
                                            // Each try is built on the received name: ride2.gpx, then ride3.gpx.
                                            file = new File(directory, numberedName);
                                            counter++;
                                        }
                                        SendDataToMobileUtils.WriteBytesToFile(fileBytes, file);
                                        file.setLastModified(lastModified);
                                        UpdateGPXFilesList();
                                    }
                                    sessionBytes = null;
                                    lastLenght = 0;
                                    realInd = 0;
                                } else {
                                    realInd++;
                                }
                            } else {
                                sessionBytes = null;
                                lastLenght = 0;
                                realInd = 0;
                            }
                        } else {
                            ShowToast("Empty data!");
                            sessionBytes = null;
                            lastLenght = 0;
                            realInd = 0;
                        }
                    } catch (Exception e) {
                        ShowToast(e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // release resources
        DoExit();
        super.onDestroy();
        if (tappxBanner != null) {
            tappxBanner.destroy();
        }
        if (AppState.getInstance().tappxInterstitial != null) {
            AppState.getInstance().tappxInterstitial.destroy();
        }
        if (AppState.getInstance().mRewardedTappx != null) {
            AppState.getInstance().mRewardedTappx.destroy();
        }
    }

    public void onEditTag(View view) {
        newTag = false;
        EditTagText(selectedTag, selectedTagOSM, newTag);
        tagToMove = selectedTag;
        UpdateTagButtonsState();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            this.mapFragment.onLowMemory();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        mMap = googleMap;

        if (MyPropertiesLib.getInstance().mapType < 5) {
            mMap.setMapType(MyPropertiesLib.getInstance().mapType);
        }
        else{
            mMap.setMapType(Integer.parseInt(MyPropertiesLib.getInstance().default_map_type));
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.resetMinMaxZoomPreference();
        Resources r = getResources();
        float scale = r.getDisplayMetrics().density;

        RequestLocationUpdate();

        ViewGroup mainContentHolder = (RelativeLayout) findViewById(R.id.mainContent);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        if (!MyPropertiesLib.getInstance().isTV) {
            if (width < height) {
                RelativeLayout.LayoutParams lParamsScaleBar = new RelativeLayout.LayoutParams((int) (width * scale), (int) (230 * scale));
                lParamsScaleBar.addRule(RelativeLayout.ALIGN_RIGHT);
                lParamsScaleBar.addRule(RelativeLayout.CENTER_VERTICAL);
                mScaleBar = new ScaleBarOverlay(this.getApplicationContext(), mMap, osmMap);
                mScaleBar.setLayoutParams(lParamsScaleBar);
            } else {
                RelativeLayout.LayoutParams lParamsScaleBar = new RelativeLayout.LayoutParams((int) (230 * scale), (int) (height * scale));
                lParamsScaleBar.addRule(RelativeLayout.ALIGN_TOP);
                lParamsScaleBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mScaleBar = new ScaleBarOverlay(this.getApplicationContext(), mMap, osmMap);
                mScaleBar.setLayoutParams(lParamsScaleBar);
                minOSMZoomLevel = 3;
            }
            mainContentHolder.addView(mScaleBar);

            if (mScaleBar != null) {
                mScaleBar.mIsImperial = MyPropertiesLib.getInstance().units == 1;
            }
        }

        UpdateInfoWindowStyle();

        // Set a listener for marker click.
        mMap.setOnMarkerClickListener(this::onTrackMarkerClick);

        mMap.setOnMapLongClickListener(this::onMapLongClick);
        mMap.setOnInfoWindowCloseListener(this::onInfoWindowClosed);
        mMap.setOnCameraMoveListener(this::onCameraMoved);
        mMap.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
        if (MyPropertiesLib.getInstance().isTV) {
            mMap.setOnCameraChangeListener(this::onCameraZoomChanged);
        }

        UpdateLoadedGPXTracks();

        UpdateLoadedKMZOverlays();

        UpdatePathes();

        UpdateGPXPath();

        ReadTagsListPreferences();

        UpdateMapPadding();
        if (MyPropertiesLib.getInstance().lastLatLng != null) {
            UpdateSelfMarker(MyPropertiesLib.getInstance().lastLatLng,
                    MyPropertiesLib.getInstance().selfAccuracy, MyPropertiesLib.getInstance().selfRotation,
                    MyPropertiesLib.getInstance().selfSpeed, MyPropertiesLib.getInstance().selfAltitude, false, 0);
        }
        if (MyPropertiesLib.getInstance().isTV) {
            View parentSupportFragmentView = this.mapFragment.getView();
            View view = parentSupportFragmentView.findViewWithTag(GOOGLEMAP_ZOOMIN_BUTTON);
            if (view != null) {
                view.setBackground(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.foc_state, null));
            }
            view = parentSupportFragmentView.findViewWithTag(GOOGLEMAP_ZOOMOUT_BUTTON);
            if (view != null) {
                view.setBackground(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.foc_state, null));
            }
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // The renderer in use needs no further setup.
        switch (renderer) {
            case LATEST:
                break;
            case LEGACY:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        if (noIntentExtras) {
            ReadStartupUri();
            LoadStarupUri();
        }
    }

    public void onNewTag(View view) {
        if (mMap == null) {
            return;
        }
        if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
            AddNewTag(mMap.getCameraPosition().target, false);
        } else {
            IGeoPoint center = osmMap.getMapCenter();
            AddNewTag(new LatLng(center.getLatitude(), center.getLongitude()), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (osmMap != null) {
            osmMap.onPause();
        }
        if (mapFragment != null) {
            mapFragment.onPause();
        }
        if (mCompassOverlay != null) {
            mCompassOverlay.onPause();
        }
        if (rotationGestureOverlay != null) {
            rotationGestureOverlay.onPause();
        }
        MyPropertiesLib.getInstance().isScreenOn = false;

        if (!permissionsOK) {
            return;
        }
        DeleteViewer();
        UpdateNotificationBeacon();
        UpdateNotificationRecord();
        KillDBReference();
        UpdateSensorManager();
        StartAppAliveService();
        wantReadAllPositions = true;
    }

    public void onRemoveTag(View view) {
        try {
            if (selectedTag != null || selectedTagOSM != null) {

                if (selectedTag == null) {
                    selectedTag = pointsAdapter.findMarkerByOSMMarker(selectedTagOSM);
                }
                if (selectedTag != null) {
                    sheredTagIds.remove(selectedTag.getTag().toString());
                }
                if (selectedTagOSM != null) {
                    sheredTagIds.remove(selectedTagOSM.getTag().toString());
                }

                boolean isAdmin = IsAdminPinMix();
                boolean isGoogle = false;
                if (selectedTag != null) {
                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                        isGoogle = selectedTag.getTag().toString().startsWith(CurrentDeviceID);
                    }
                }
                // Falls back to the Google Maps ownership check unless the OSM tag is checked
                boolean isOSM = isGoogle;
                if (selectedTagOSM != null) {
                    if (MyPropertiesLib.getInstance().IsOSM()) {
                        isOSM = selectedTagOSM.getTag().toString().startsWith(CurrentDeviceID);
                    }
                }
                if (isAdmin || shareTagSwitch.isChecked() || isOSM) {
                    try {
                        for (Map.Entry<String, DatabaseReference> entry : MyPropertiesLib.getInstance().groupsRefs.entrySet()) {
                            DatabaseReference groupRef = entry.getValue();
                            groupRef.child(selectedTag.getTag().toString()).removeValue();
                        }
                    } catch (Exception e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }
                if (selectedTag != null) {
                    pointsAdapter.removePoint(selectedTag);
                }
                if (selectedTag != null) {
                    for (Iterator<Map.Entry<String, Marker>> it = selfTagsMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, Marker> entry = it.next();
                        if (entry.getValue().getTag().equals(selectedTag.getTag())) {
                            it.remove();
                        }
                    }
                }
                if (selectedTagOSM != null) {
                    for (Iterator<Map.Entry<String, TrackMarker>> it = selfTagsMapOSM.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, TrackMarker> entry = it.next();
                        if (entry.getValue().getTag().equals(selectedTagOSM.getTag())) {
                            it.remove();
                        }
                    }
                }

                if (osmMap != null && selectedTagOSM != null) {
                    if (selectedTagOSM.isInfoWindowShown()) {
                        selectedTagOSM.closeInfoWindow();
                    }
                    osmMap.getOverlays().remove(selectedTagOSM);
                    osmMap.invalidate();
                }
                if (selectedTag != null) {
                    selectedTag.remove();
                }
                ClearLineBetweenMarkers();
                SaveTagsToPreferences();
                selectedTag = null;
                selectedTagOSM = null;
                pointsAdapter.setSelected(null);
                UpdateTagButtonsState();
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_ACCESS_STORAGE_WRITE) {
            // Recording starts only if the storage check passes after the user's answer.
            if(RequestPermissionsStorage(this, MY_ACCESS_STORAGE_WRITE))
                StartGPXRecord();
        }
        else if (requestCode == MY_ACCESS_BG_LOCATION) {
            // Initialize runs whatever the background-location result was.
            Initialize();
        }
        else if (requestCode == MY_ACCESS_ALL) {
            // permissionsOK is set here without reading grantResults.
            permissionsOK = true;
            if (PermissionUtils.WantAskBackgroundLocation(this)) {
                // Setting this flag first keeps a later code 110 result from asking for background
                // location a second time.
                bgLocationRequestShown = true;
                PermissionUtils.CheckBackgroundLocation(this, MY_ACCESS_BG_LOCATION);
            } else {
                Initialize();
            }
        }
        else if (requestCode == MY_ACCESS_BEACON) {
            // The beacon setting is stored as whether the beacon permissions are now held.
            SetSettingsBooleanValue("beacon_switch", PermissionUtils.CheckBeaconPermissions(this));
        }
        else if (requestCode == MY_ACCESS_LOCATION) {
            // Asks for background location only if this flow has not already shown that request.
            if(!bgLocationRequestShown) {
                PermissionUtils.CheckBackgroundLocation(this, MY_ACCESS_BG_LOCATION);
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
                osmMap.onResume();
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
            FirebaseUserActions.getInstance(appContext).start(getIndexApiAction());
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    public void onStartRec(View view) {
        StartStopRecordTrack();
    }

    @Override
    public void onStop() {
        FirebaseUserActions.getInstance(appContext).end(getIndexApiAction());
        super.onStop();
    }

    public void onTrackPointNext(View view) {
        int progress = seekBarTrack.getProgress();
        // Keeps the progress within the seek bar's range of 0 to max.
        if (progress + 1  <= seekBarTrack.getMax()) {
            seekBarTrack.setProgress(progress + 1);
        }
    }
    public void onTrackPointPrev(View view) {
        int progress = seekBarTrack.getProgress();
        if (progress - 1 >= 0) {
            seekBarTrack.setProgress(progress - 1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SetWindowProps();
    }
    public void osmZoomIn(View view) {
        if(osmMap != null && osmMap.canZoomIn()) {
            osmMap.getController().zoomIn();
        }
        // The interaction time is recorded even when the map is not zoomed.
        lastInteractTime = System.currentTimeMillis();
    }
    public void osmZoomOut(View view) {
        if(osmMap != null && osmMap.canZoomOut()) {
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
            return;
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
                Marker marker = (Marker)markersMap.values().toArray()[selectedMarkerInd];
                if (marker != null) {
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        marker.showInfoWindow();
                    }
                }
            }
        }

        if(MyPropertiesLib.getInstance().IsOSM()) {
            if(selectedMarkerInd < markersMapOSM.size()) {
                TrackMarker markerOSM = (TrackMarker) markersMapOSM.values().toArray()[selectedMarkerInd];
                if (markerOSM != null) {
                    if (markerOSM.isInfoWindowShown()) {
                        markerOSM.closeInfoWindow();
                    } else {
                        markerOSM.showInfoWindow();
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
                IMapController mapController = this.osmMap.getController();
                mapController.setZoom(18.0f);
                mapController.setCenter(new GeoPoint(selfMarkerOSM.getPosition().getLatitude(), selfMarkerOSM.getPosition().getLongitude()));
            }
        }
    }

    public void showSettings(View view) {
        mDrawerLayout.openDrawer(GravityCompat.START);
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
                    BoundingBox bb = new BoundingBox(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
                    this.osmMap.zoomToBoundingBox(bb, true, padding);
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
                mFirebaseAnalytics.logEvent(EVENT_PREFIX + eventID + "_" + index, null);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Unlike the indexed overload, this one also logs during initialization.
     */
    public void LogEvent(String type, String action) {
        try {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(type + "_" + action, null);
            }
        }
        catch (Exception e) {
        }
    }
    private void AnimateCameraOSM(LatLng newTarget, double newZoom, float rotation){
        if(MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
            IMapController mapController = this.osmMap.getController();
            // The map's rotation is passed as 360 minus the given rotation: 90 gives 270, and 0
            // gives 360.
            mapController.animateTo(new GeoPoint(newTarget.latitude, newTarget.longitude), newZoom, 500L, 360.0f - rotation);
        }
    }

    private void LoadKMZfile(@NonNull File file) {
        String dirPath = getApplicationContext().getCacheDir() + "/" + System.nanoTime() + "/";
        try {
            if (file.getName().endsWith(".kmz")) {
                if (!unzip(file, new File(dirPath))) {
                    ShowToast("Error: Wrong or corrupted KMZ file!");
                } else {
                    List<File> files = getListFiles(new File(dirPath));
                    File kmlFile = null;
                    List<File> images = new ArrayList<>();
                    for (File f : files) {
                        if (f.getName().contains(".kml"))
                            kmlFile = f;
                        if (f.getName().contains(".jpg") || f.getName().contains(".jpeg") || f.getName().contains(".png"))
                            images.add(f);
                    }
                    if (!(kmlFile == null || images.isEmpty())) {
                        try {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = dbf.newDocumentBuilder();
                            Document doc = builder.parse(kmlFile);
                            doc.getDocumentElement().normalize();
                            NodeList nodeList = doc.getElementsByTagName("GroundOverlay");
                            // Any failure stops the loop and skips the menu update below
                            for (int itr = 0; itr < nodeList.getLength(); itr++) {
                                Node node = nodeList.item(itr);
                                Element overlayElement = (Element) node;

                                File imageFile = images.get(0);
                                if (images.size() > 1 && !getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("href").item(0)).isEmpty()) {
                                    for (int i = 0; i < images.size(); ++i) {
                                        File image = images.get(i);
                                        // The href holds the folder in the KMZ too ("files/x.png").
                                        if (image.getPath().endsWith(
                                                getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("href").item(0)))) {
                                            imageFile = images.get(i);
                                            break;
                                        }
                                    }
                                }

                                NodeList quadList = overlayElement.getElementsByTagName("gx:LatLonQuad");
                                List<LatLng> vertices = new ArrayList<>();
                                Double overlayRotation = 0.0;
                                LatLngBounds groundOverlayBounds;
                                if (quadList != null && quadList.getLength() > 0) {
                                    // Parse gx:LatLonQuad coordinates
                                    Element quadElement = (Element) quadList.item(0);
                                    Element coordinatesElement = (Element) quadElement.getElementsByTagName("coordinates").item(0);
                                    String coordinatesString = getCharacterDataFromElement(coordinatesElement).trim();
                                    String[] coordinates = coordinatesString.split(" ");
                                    LatLngBounds.Builder groundOverlayBuilder = new LatLngBounds.Builder();
                                    for (String coordinate : coordinates) {
                                        if(!coordinate.isEmpty() && !coordinate.equals(" ")) {
                                            String[] coords = coordinate.split(",");
                                            double lng = Double.parseDouble(coords[0]);
                                            double lat = Double.parseDouble(coords[1]);

                                            LatLng vertexLatLng = new LatLng(lat, lng);
                                            groundOverlayBuilder.include(vertexLatLng);
                                            vertices.add(vertexLatLng);
                                        }
                                    }
                                    groundOverlayBounds = groundOverlayBuilder.build();
                                }
                                else {
                                    // Parse latLngBox attributes
                                    Double north = Double.parseDouble(getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("north").item(0)));
                                    Double south = Double.parseDouble(getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("south").item(0)));
                                    Double east = Double.parseDouble(getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("east").item(0)));
                                    Double west = Double.parseDouble(getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("west").item(0)));
                                    try {
                                        overlayRotation = Double.parseDouble(getCharacterDataFromElement((Element) overlayElement.getElementsByTagName("rotation").item(0)));
                                    } catch (Exception ignored) {}
                                    groundOverlayBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                                }
                                BitmapDescriptor image = BitmapDescriptorFactory.fromPath(imageFile.getPath());

                                if (vertices.size() > 3) {
                                    LatLng centerPoint = GeoUtils.computeCentroid(vertices);

                                    double width = Math.max(GeoUtils.distance(vertices.get(0).latitude, vertices.get(0).longitude, vertices.get(1).latitude, vertices.get(1).longitude),
                                            GeoUtils.distance(vertices.get(3).latitude, vertices.get(3).longitude, vertices.get(2).latitude, vertices.get(2).longitude));
                                    double rotation = GeoUtils.bearing(vertices.get(0).latitude, vertices.get(0).longitude, vertices.get(3).latitude, vertices.get(3).longitude);

                                    if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        GroundOverlay overlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                                .image(image)
                                                .position(centerPoint, (float) width)
                                                .bearing((float)rotation)
                                                .transparency(0.f));
                                        AppState.getInstance().KMZOverlays.add(overlay);
                                    }
                                    else {
                                        org.osmdroid.views.overlay.GroundOverlay overlay = new org.osmdroid.views.overlay.GroundOverlay();
                                        overlay.setPosition(
                                                new GeoPoint(vertices.get(3).latitude, vertices.get(3).longitude),
                                                new GeoPoint(vertices.get(2).latitude, vertices.get(2).longitude),
                                                new GeoPoint(vertices.get(1).latitude, vertices.get(1).longitude),
                                                new GeoPoint(vertices.get(0).latitude, vertices.get(0).longitude)
                                        );
                                        overlay.setImage(BitmapFactory.decodeFile(imageFile.getPath()));
                                        overlay.setTransparency(0.0f);
                                        osmMap.getOverlayManager().add(0, overlay);
                                        AppState.getInstance().KMZOverlaysOSM.add(overlay);
                                    }
                                } else {
                                    if (!MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        org.osmdroid.views.overlay.GroundOverlay overlay = new org.osmdroid.views.overlay.GroundOverlay();
                                        overlay.setPosition(new GeoPoint(groundOverlayBounds.northeast.latitude, groundOverlayBounds.southwest.longitude), new GeoPoint(groundOverlayBounds.southwest.latitude, groundOverlayBounds.northeast.longitude));
                                        overlay.setImage(BitmapFactory.decodeFile(imageFile.getPath()));
                                        overlay.setBearing(overlayRotation.floatValue());
                                        osmMap.getOverlayManager().add(overlay);
                                        AppState.getInstance().KMZOverlaysOSM.add(0, overlay);
                                    } else {
                                        GroundOverlay overlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                                .image(image)
                                                .positionFromBounds(groundOverlayBounds)
                                                .transparency(0.f)
                                                .bearing(overlayRotation.floatValue()));
                                        AppState.getInstance().KMZOverlays.add(overlay);
                                    }
                                }
                                MoveCamera(groundOverlayBounds);
                                AppState.getInstance().KMZOverlaysDatas.add(new OverlayData(image, groundOverlayBounds, 0.0f, vertices));
                                lastInteractTime = System.currentTimeMillis() + 3000;
                            }
                            boolean hasOverlays = !AppState.getInstance().KMZOverlays.isEmpty() || !AppState.getInstance().KMZOverlaysOSM.isEmpty();
                            clearKMZ.setEnabled(hasOverlays);
                            itemKmzVisSwitch.setEnabled(hasOverlays);
                            itemKmzVisSwitch.setChecked(hasOverlays);
                            if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(KMZ_LOADED, null);
                        } catch (Exception e) {
                            ShowToast(e.getMessage());
                        }
                    }
                    if (kmlFile != null)
                        if (images.isEmpty()) {
                            if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                try {
                                    new KmlLayer(mMap, new FileInputStream(kmlFile),
                                            getApplicationContext()).addLayerToMap();
                                    moveCameraToKml(kmlFile);
                                } catch (Exception e) {
                                    ShowToast(e.getMessage());
                                }
                            }
                            else {
                                ShowToast("Not supported in OSM! Use Google Maps.");
                            }
                        }
                }
            } else if (file.getName().endsWith(".kml")) {
                try {
                    new KmlLayer(mMap, new FileInputStream(file),
                            getApplicationContext()).addLayerToMap();
                    moveCameraToKml(file);
                } catch (Exception e) {
                    ShowToast(e.getMessage());
                }
            }
        } catch (IOException e) {
            ShowToast(e.getMessage());
        }
        try {
            File directory = new File(dirPath);
            if (directory.exists()) {
                directory.delete();
            }
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    public class GpxLoadTask extends AsyncTaskExecutorService<Integer, Integer, List<Location>> {
        @Override
        protected void onPreExecute() {
            if (getLoadGPXFile(MapsActivity.this) != null && loadingGPXIndex < 0) {
                loadingGPXIndex =
                        getTracksAdapter(MapsActivity.this).GetTrackIndexByFilePath(getLoadGPXFile(MapsActivity.this).getPath());
            }
            getTracksAdapter(MapsActivity.this).ShowProgress(loadingGPXIndex);
            super.onPreExecute();
        }

        @Override
        protected List<Location> doInBackground(Integer param) {
            List<Location> points = new ArrayList<>();
            if (getLoadGPXFile(MapsActivity.this) == null)
                return points;
            try (FileInputStream fis = new FileInputStream(getLoadGPXFile(MapsActivity.this))) {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document document = builder.parse(fis);
                Element root = document.getDocumentElement(); // <gpx>
                NodeList nodeList = root.getElementsByTagName("trkpt");
                int loaded = 0;
                int count = nodeList.getLength();
                for (int i = 0 ; i < nodeList.getLength(); i++) {
                    try {
                        points.add(GPX.GetLocationFromNode(nodeList.item(i)));
                        publishProgress((loaded * 100) / count);
                        ++loaded;
                    }
                    catch (Exception ex) {
                        System.err.println(ex.getLocalizedMessage());
                    }
                }
                fis.close();
            }
            catch (Exception ex) {
            }
            GPX.WaitClearMapComplete();
            return points;
        }

        @Override
        protected void onPostExecute(List<Location> list) {
            if (loadingGPXIndex != -1)
                getTracksAdapter(MapsActivity.this).HideProgress(loadingGPXIndex);
            loadingGPXIndex = -1;
            if (getLoadGPXFile(MapsActivity.this) != null && !list.isEmpty()) {
                MyPropertiesLib.getInstance().GPXtracksList.put(getLoadGPXFile(MapsActivity.this).getName(), list);
                DrawGPXTrack(getLoadGPXFile(MapsActivity.this).getName().replaceFirst("[.][^.]+$", ""), list, !isGPXFromGroup);
                Utils.SendGPXTrackToWear(activity, getLoadGPXFile(MapsActivity.this).getName().replaceFirst("[.][^.]+$", ""), list);
                MyPropertiesLib.getInstance().GpxTracksOnTheMap.add(getLoadGPXFile(MapsActivity.this).getPath());
                getTracksAdapter(MapsActivity.this).notifyDataSetChanged();
                setLoadGPXFile(MapsActivity.this, null);

                SetClearGPXEnableState(
                        !MyPropertiesLib.getInstance().GPXtracks.isEmpty() || !AppState.getInstance().GPXtracksOSM.isEmpty());
                if (mDrawerLayout != null) mDrawerLayout.close();
                if (!isGPXFromGroup && getSlidingLayout(MapsActivity.this) != null &&
                        getSlidingLayout(MapsActivity.this).getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    getSlidingLayout(MapsActivity.this).setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
                UpdateShareTrackButtonState();
            }
            setGPXFromGroup(MapsActivity.this, false);
            lastGpxTrackPoint = null;

            // GPX from Group
            if (!MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.isEmpty()) {
                String path = "";
                while (MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.size() > 0 && path.isEmpty()) {
                    path = MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.get(0);
                    MyPropertiesLib.getInstance().GPXtracksfromGroupToLoad.remove(0);
                }
                if (!path.isEmpty()) {
                    setLoadGPXFile(MapsActivity.this, new File(path));
                    setGPXFromGroup(MapsActivity.this, true);
                    new GpxLoadTask().execute();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer value) {
            if (loadingGPXIndex >= 0)
                getTracksAdapter(MapsActivity.this).SetProgressStatus(loadingGPXIndex, value);
        }
    }

    public void LogEvent(String type, String source, String action) {
        try {
            if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(type + "_" + action + "_" + source, null);
        } catch (Exception ex) {
            // Empty
        }
    }


    class GroupChangeTask extends AsyncTaskExecutorService<String, Void, String> {
        private final String group;
        private BSProgressDialog pd = null;

        public GroupChangeTask(String group) {
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            pd = Utils.ShowProgressDiallog(activity, "", MapsActivity.this.getResources().getString(R.string.changing_group));
        }

        @Override
        protected String doInBackground(String param) {
            int timeout = 20;
            while (MyPropertiesLib.getInstance().readingAllPositions) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    System.err.println(ex.getLocalizedMessage());
                }
                if (timeout < 0) {
                    MyPropertiesLib.getInstance().readingAllPositions = false;
                }
                --timeout;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String text) {
            lastInteractTime = System.currentTimeMillis();
            Utils.HideProgressDiallog(pd);

            MapsActivity.applyStringSettings(MapsActivity.this, "groupid_text", this.group);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("groupid_text", this.group);
            editor.apply();

            if (isAutomaticZoomOn && MapsActivity.getAnchorView(MapsActivity.this) != null) {
                MapsActivity.getAnchorView(MapsActivity.this).postDelayed(() ->
                        AutoZoom(true), 1000L);
            }
        }
    }
}
