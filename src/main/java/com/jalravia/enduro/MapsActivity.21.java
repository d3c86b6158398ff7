package com.jalravia.enduro;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {

    private boolean ignoreBeaconSwitch;
    private boolean ignoreDrawerCheck = false;

    private long readAllStartTime;
    private boolean initialization;
    private boolean adViewWasRemoved;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActivityResultLauncher<Intent> settingsActivityResultLauncher;
    private ActivityResultLauncher<Intent> removeAddActivityResultLauncher;
    private boolean settingsWasOpen;
    private MapView osmMap;
    private GoogleMap mMap;
    private AdView adView;
    private ImageButton autozoomButton;

    private int satellites;
    private int satellitesInFix;

    private Context appContext;
    private Activity activity;

    private MenuItem inviteItem;
    private MenuItem inviteItem2;

    private final Map<String, String> animationCirclesRes = new HashMap<>();
    private final Map<String, Circle> animationCircles = new HashMap<>();
    private final Map<String, TrackPolyline> animationCirclesOSM = new HashMap<>();

    private TrackMarker seekBarMarkerOSM;

    private boolean isAutomaticZoomOn;
    private boolean isFollowSelectedOn;
    private boolean animateIcon;
    private boolean makeBeep;
    private boolean osmZooming;

    /**
     * Fits the camera to every point in a KML file. Any failure (unreadable file, a LookAt without
     * latitude or longitude, no points at all) is logged and the camera stays where it is.
     */
    private void moveCameraToKml2(File file) {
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
                // Points are split only on newlines. On each line the first two comma-separated
                // numbers are read, the first as latitude and the second as longitude.
                StringTokenizer stringTokenizer = new StringTokenizer(coords, "\n");
                if (stringTokenizer.countTokens() > 0) {
                    while (stringTokenizer.hasMoreTokens()) {
                        String latln = stringTokenizer.nextToken();
                        if (latln == null || latln.isEmpty()) {
                            continue;
                        }
                        StringTokenizer st2 = new StringTokenizer(latln, ",");
                        // A malformed line is logged and skipped, so one bad point does not
                        // discard the rest of the file.
                        try {
                            double lat2 = Double.parseDouble(st2.nextToken());
                            double lng2 = Double.parseDouble(st2.nextToken());
                            boundsBuilder.include(new LatLng(lat2, lng2));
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


    boolean isMoving = false;
    private boolean isAutoRotateOn;
    private Marker seekBarMarker;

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
            latitudeAnimatorOSM.addUpdateListener(animation -> updateMarkerPositionFromLatitude(longitudeAnimatorOSM, finalMarker, animation));
            longitudeAnimatorOSM.addUpdateListener(animation -> updateMarkerPositionFromLongitude(latitudeAnimatorOSM, finalMarker, animation));
            accuracyAnimatorOSM.addUpdateListener(animation -> updateCircleAccuracy(latitudeAnimatorOSM, longitudeAnimatorOSM, finalCircle, animation));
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


    private void setNewTab(TabHost tabHost, String tag, final int icon, int contentId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), icon, tag));
        tabSpec.setContent(contentId);
        tabHost.addTab(tabSpec);
    }

    /**
     * Stores the list in the "Groups" preferences as key+"size" plus one entry per index. For
     * example, key "g" and ["a","b"] give gsize=2, g0="a", g1="b".
     */
    public static void setSharedPreferenceStringList(Context context,
                                                     String _key, List<String> values) {
        SharedPreferences prefs = context.getSharedPreferences("Groups", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Entries at indices at or beyond the new size are left in the file, so readers must rely
        // on the stored size.
        editor.putInt(_key + "size", values.size());
        editor.commit();
        for (int i = 0; i < values.size(); i++) {
            prefs = context.getSharedPreferences("Groups", Activity.MODE_PRIVATE);
            editor = prefs.edit();
            editor.putString(_key + i, values.get(i));
            // commit() writes synchronously, once for the size and once per element.
            editor.commit();
        }
    }

    private SwitchCompat itemPathSwitch;
    private SwitchCompat itemAutoZoomSwitch;
    private SwitchCompat itemAutoRotateSwitch;
    private SwitchCompat itemFollowSelectedSwitch;
    private SwitchCompat itemAnimationSwitch;
    private SwitchCompat itemBeepSwitch;
    private SwitchCompat itemBeaconSwitch;
    private SwitchCompat itemKmzVisSwitch;

    private void setUpNavigationDrawerView() {
        navigationView.setNavigationItemSelectedListener(
                item -> {

                    // Returning true when storage permission is not yet granted also skips
                    // UpdateStatusText below.
                    if (item.getItemId() == R.id.loadKMZ) {
                        mDrawerLayout.closeDrawers();
                        if (!RequestPermissionsStorage(appContext, 102)) {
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
                                mFirebaseAnalytics.logEvent("ev_usermanual_open", null);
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
                            LogEvent("ev_invitation", "create");
                        }
                        CreateAndShareShortLink();
                    } else if (item.getItemId() == R.id.sharelink) {
                        mDrawerLayout.closeDrawers();
                        if (!initialization) {
                            LogEvent("ev_invitation", "create");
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
        inviteItem2 = navigationView.getMenu().getItem(8).getSubMenu().getItem(1); // Get sharelink
        inviteItem2.setVisible(!MyPropertiesLib.getInstance().isTV);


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
                        AppState.getInstance().KMZOverlaysOSM.get(i).g(0);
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
                        AppState.getInstance().KMZOverlaysOSM.get(i).g(1);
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


}
