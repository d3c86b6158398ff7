package com.jalravia.enduro;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.MenuItem;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalravia.enduro.lib.AsyncTaskExecutorService;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.GPX;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.views.MapView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, DataClient.OnDataChangedListener, OnMapsSdkInitializedCallback {
    private GoogleMap mMap;
    private MapView osmMap;

    private MenuItem clearKMZ;

    private SwitchCompat itemKmzVisSwitch;

    public Location lastGpxTrackPoint;

    private FirebaseAnalytics mFirebaseAnalytics;

    private long lastInteractTime = 0;

    private Activity activity;


    private void LoadKMZfile(@NonNull File file) {
        String dirPath = getApplicationContext().getCacheDir() + "/" + System.nanoTime() + "/";
        try {
            if (file.getName().endsWith(".kmz")) {
                if (!unzip(file, new File(dirPath))) {
                    ShowToast("Error: Wrong or corrupted KMZ file!");
                } else {
                    List<File> files = getListFiles2(new File(dirPath));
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
                                Element eElement = (Element) node;

                                File imageFile = images.get(0);
                                if (images.size() > 1 && !getCharacterDataFromElement((Element) eElement.getElementsByTagName("href").item(0)).isEmpty()) {
                                    for (int i = 0; i < images.size(); ++i) {
                                        File image = images.get(i);
                                        if (image.getName().contains(
                                                getCharacterDataFromElement((Element) eElement.getElementsByTagName("href").item(0)))) {
                                            imageFile = images.get(i);
                                            break;
                                        }
                                    }
                                }

                                NodeList quadList = eElement.getElementsByTagName("gx:LatLonQuad");
                                List<LatLng> vertices = new ArrayList<>();
                                Double roatation = 0.0;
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
                                    Double north = Double.parseDouble(getCharacterDataFromElement((Element) eElement.getElementsByTagName("north").item(0)));
                                    Double south = Double.parseDouble(getCharacterDataFromElement((Element) eElement.getElementsByTagName("south").item(0)));
                                    Double east = Double.parseDouble(getCharacterDataFromElement((Element) eElement.getElementsByTagName("east").item(0)));
                                    Double west = Double.parseDouble(getCharacterDataFromElement((Element) eElement.getElementsByTagName("west").item(0)));
                                    try {
                                        roatation = Double.parseDouble(getCharacterDataFromElement((Element) eElement.getElementsByTagName("rotation").item(0)));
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
                                        org.osmdroid.views.overlay.b_2 overlay = new org.osmdroid.views.overlay.b_2();
                                        overlay.f(
                                                new tb.e_2(vertices.get(3).latitude, vertices.get(3).longitude),
                                                new tb.e_2(vertices.get(2).latitude, vertices.get(2).longitude),
                                                new tb.e_2(vertices.get(1).latitude, vertices.get(1).longitude),
                                                new tb.e_2(vertices.get(0).latitude, vertices.get(0).longitude)
                                        );
                                        overlay.d(BitmapFactory.decodeFile(imageFile.getPath()));
                                        overlay.g(0.0f);
                                        osmMap.getOverlayManager().E(0, overlay);
                                        AppState.getInstance().KMZOverlaysOSM.add(overlay);
                                    }
                                } else {
                                    if (!MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                        org.osmdroid.views.overlay.b_2 overlay = new org.osmdroid.views.overlay.b_2();
                                        overlay.e(new tb.e_2(groundOverlayBounds.northeast.latitude, groundOverlayBounds.southwest.longitude), new tb.e_2(groundOverlayBounds.southwest.latitude, groundOverlayBounds.northeast.longitude));
                                        overlay.d(BitmapFactory.decodeFile(imageFile.getPath()));
                                        overlay.c(roatation.floatValue());
                                        osmMap.getOverlayManager().add(overlay);
                                        AppState.getInstance().KMZOverlaysOSM.add(0, overlay);
                                    } else {
                                        GroundOverlay overlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                                .image(image)
                                                .positionFromBounds(groundOverlayBounds)
                                                .transparency(0.f)
                                                .bearing(roatation.floatValue()));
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
                            if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("ev_kmz_loaded", null);
                        } catch (Exception e) {
                            ShowToast(e.getMessage());
                        }
                    }
                    if (kmlFile != null)
                        if (images.isEmpty()) {
                            if(MyPropertiesLib.getInstance().IsGoogleMaps()) {
                                try {
                                    new r8.f_2(mMap, new FileInputStream(kmlFile),
                                            getApplicationContext()).c();
                                    moveCameraToKml2(kmlFile);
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
                    new r8.f_2(mMap, new FileInputStream(file),
                            getApplicationContext()).c();
                    moveCameraToKml2(file);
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
            if (getLoadGPXFile(MapsActivity.this) != null && getLoadingGPXIndex(MapsActivity.this) < 0) {
                setLoadingGPXIndex(MapsActivity.this,
                        getTracksAdapter(MapsActivity.this).GetTrackIndexByFilePath(getLoadGPXFile(MapsActivity.this).getPath()));
            }
            getTracksAdapter(MapsActivity.this).ShowProgress(getLoadingGPXIndex(MapsActivity.this));
            super.onPreExecute();
        }

        @Override
        protected List<Location> doInBackground(Integer param) {
            List<Location> lst = new ArrayList<>();
            if (getLoadGPXFile(MapsActivity.this) == null)
                return lst;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                FileInputStream fis = new FileInputStream(getLoadGPXFile(MapsActivity.this));
                Document document = builder.parse(fis);
                Element root = document.getDocumentElement();
                Element element = root; // <gpx>
                NodeList nodeList = element.getElementsByTagName("trkpt");
                int loaded = 0;
                int count = nodeList.getLength();
                for (int i = 0 ; i < nodeList.getLength() - 0; i++) {
                    try {
                        lst.add(GPX.GetLocationFromNode(nodeList.item(i)));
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
            return lst;
        }

        @Override
        protected void onPostExecute(List<Location> list) {
            if (getLoadingGPXIndex(MapsActivity.this) != -1)
                getTracksAdapter(MapsActivity.this).HideProgress(getLoadingGPXIndex(MapsActivity.this));
            setLoadingGPXIndex(MapsActivity.this, -1);
            if (getLoadGPXFile(MapsActivity.this) != null && !list.isEmpty()) {
                MyPropertiesLib.getInstance().GPXtracksList.put(getLoadGPXFile(MapsActivity.this).getName(), list);
                drawGpxTrack(MapsActivity.this, getLoadGPXFile(MapsActivity.this).getName().replaceFirst("[.][^.]+$", ""), list, !isGpxFromGroup(MapsActivity.this));
                Utils.SendGPXTrackToWear(getActivityContext(MapsActivity.this), getLoadGPXFile(MapsActivity.this).getName().replaceFirst("[.][^.]+$", ""), list);
                MyPropertiesLib.getInstance().GpxTracksOnTheMap.add(getLoadGPXFile(MapsActivity.this).getPath());
                getTracksAdapter(MapsActivity.this).notifyDataSetChanged();
                setLoadGPXFile(MapsActivity.this, null);

                invokeSetClearGPXEnableState(MapsActivity.this,
                        !MyPropertiesLib.getInstance().GPXtracks.isEmpty() || !AppState.getInstance().GPXtracksOSM.isEmpty());
                if (getDrawerLayout(MapsActivity.this) != null) getDrawerLayout(MapsActivity.this).h();
                if (!isGpxFromGroup(MapsActivity.this) && getSlidingLayout(MapsActivity.this) != null &&
                        getSlidingLayout(MapsActivity.this).getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    getSlidingLayout(MapsActivity.this).setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                }
                invokeUpdateShareTrackButtonState(MapsActivity.this);
            }
            setGpxFromGroup(MapsActivity.this, false);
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
                    setGpxFromGroup(MapsActivity.this, true);
                    new GpxLoadTask().execute();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer value) {
            if (getLoadingGPXIndex(MapsActivity.this) >= 0)
                getTracksAdapter(MapsActivity.this).SetProgressStatus(getLoadingGPXIndex(MapsActivity.this), value);
        }
    }

    public void LogEvent(String type, String val1, String val2) {
        try {
            if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(type + "_" + val2 + "_" + val1, null);
        } catch (Exception ex) {
            // Empty
        }
    }


    class GroupChangeTask extends AsyncTaskExecutorService<String, Void, String> {
        private final String group;
        private BSProgressDialog pd = null;

        public GroupChangeTask(String text) {
            this.group = text;
        }

        @Override
        protected void onPreExecute() {
            pd = Utils.ShowProgressDiallog(getActivityContext(MapsActivity.this), "", MapsActivity.this.getResources().getString(R.string.changing_group));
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

            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("groupid_text", this.group);
            editor.apply();

            if (MapsActivity.isAutomaticZoomEnabled(MapsActivity.this) && MapsActivity.getAnchorView(MapsActivity.this) != null) {
                MapsActivity.getAnchorView(MapsActivity.this).postDelayed(() ->
                        MapsActivity.applyAutoZoom(MapsActivity.this, true), 1000L);
            }
        }
    }

}
