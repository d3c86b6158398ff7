package com.jalravia.enduro;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.wearable.DataClient;
import com.jjoe64.graphview.GraphView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tappx.sdk.android.Tappx;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;
import com.jalravia.enduro.lib.BSProgressDialog;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements
		OnMapReadyCallback,
		OnMapsSdkInitializedCallback,
		DataClient.OnDataChangedListener {

		private Context appContext;

		private ActivityResultLauncher settingsActivityResultLauncher;
		private ActivityResultLauncher removeAddActivityResultLauncher;

		private TappxBanner tappxBanner;
		
		private boolean wantReadAllPositions;

		private GoogleMap mMap;
		private MapView osmMap;

		private TrackMarker selfMarkerOSM;

		private final Map<String, Marker> markersMap;		// Track Markers
		private final Map<String, TrackMarker> markersMapOSM;		// Track Markers
		private final Map<String, Integer> markersColorsMap;		// Track Markers colors

		private final Map<String, Circle> accuracyCircles;
		private final Map<String, TrackPolyline> accuracyCirclesOSM;
		private final Map<String, Circle> animationCircles;
		private final Map<String, TrackPolyline> animationCirclesOSM;
		private final Map<String, String> animationCirclesRes;

		private Marker selfMarker;						// Self position marker

		private GraphView graph;

		private RelativeLayout graphContent;

		private ImageButton myLocationButton;

		private TrackListAdapter tracksAdapter;
		private PointListAdapter pointsAdapter;
		private File loadGPXFile;                                       // File name of gpx file to load
		private Marker marker1;                                         // Distance measure markers (1st)
		private Marker marker2;                                         // Distance measure markers (2nd)
		private Polyline distanceLine;                                  // Line between markers
		private Marker distanceMarker;
		private TrackMarker marker1OSM;					// Distance measure markers (1st)
		private TrackMarker marker2OSM;					// Distance measure markers (2nd)
		private TrackPolyline distanceLineOSM;					// Line between markers
		private TrackMarker distanceMarkerOSM;

		private final Map<String, Marker> speedVectorsText;						// Speed vectors values
		private final Map<String, TrackMarker> speedVectorsTextOSM;						// Speed vectors values

		public Map<String, Marker> otherTagsMap;
		public Map<String, TrackMarker> otherTagsMapOSM;

		public Map<String, Marker> selfTagsMap;
		public Map<String, TrackMarker> selfTagsMapOSM;

		private final List<String> sheredTagIds;
		private String currentTrackPath;

		private Marker selectedTag;
		private TrackMarker selectedTagOSM;

		private MenuItem clearKMZ;
		private SwitchCompat itemKmzVisSwitch;

		private void ClearGraphs() {
			if (graph != null) {
				graph.h();
				graph.getSecondScale().l();
				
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
					for (Map.Entry mapElement : markersMapOSM.entrySet()) {
						TrackMarker mr = (TrackMarker) mapElement.getValue();
						osmMap.getOverlays().remove(mr);
					}
				}

				markersMapOSM.clear();

			} catch (Exception ignored) {}

			try {
				markersColorsMap.clear();
				accuracyCircles.clear();

				if (osmMap != null) {
					for (Map.Entry mapElement : accuracyCirclesOSM.entrySet()) {
						TrackPolyline mr = (TrackPolyline) mapElement.getValue();
						osmMap.getOverlays().remove(mr);
					}
				}

				accuracyCirclesOSM.clear();

			} catch (Exception ignored) {}

			try {
				animationCircles.clear();
				if (osmMap != null) {
					for (Map.Entry mapElement : animationCirclesOSM.entrySet()) {
						TrackPolyline mr = (TrackPolyline) mapElement.getValue();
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
				for (Map.Entry mapElement : selfTagsMap.entrySet()) {
					Marker tag = (Marker) mapElement.getValue();
					tag.remove();
				}
			} catch (Exception ignored) {}

			try {
				selfTagsMap.clear();
				if (osmMap != null) {
					try {
						for (Map.Entry mapElement : selfTagsMapOSM.entrySet()) {
							TrackMarker tag = (TrackMarker) mapElement.getValue();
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
			for (Map.Entry mapElement : MyPropertiesLib.getInstance().pathes.entrySet()) {
				Polyline mr = (Polyline) mapElement.getValue();
				mr.remove();
			}
			MyPropertiesLib.getInstance().pathes.clear();

			// Without an OSM map the OSM path entries are left in pathesOSM, while the Google
			// paths above are always removed.
			if (osmMap != null) {
				for (Map.Entry mapElement : AppState.getInstance().pathesOSM.entrySet()) {
					TrackPolyline mr = (TrackPolyline) mapElement.getValue();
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
				List<Marker> MarkersTemp = new ArrayList<>();
				List<Marker> MarkersTemp1 = new ArrayList<>();

				String key;

				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracksEndPoints.size(); i++) {
					Marker endMarker = MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i);
					Marker startMarker = MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i);
					// A marker matches a shared track when its title, with line breaks stripped,
					// plus ".gpx" equals the file name of a group path. For example, title
					// "Ride\n1" gives "Ride1.gpx", which matches "/tracks/Ride1.gpx".
					key = endMarker.getTitle().replace("\n", "") + ".gpx";
					for (Map.Entry mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File((String) mapElement.getKey());

						if (key.equals(f.getName())) {
							MyPropertiesLib.getInstance().GPXtracksEndPoints.get(i).remove();
							MyPropertiesLib.getInstance().GPXtracksStartPoints.get(i).remove();
						}

						if (!MarkersTemp.contains(startMarker)) {
							MarkersTemp.add(startMarker);
						}

						if (!MarkersTemp1.contains(endMarker)) {
							MarkersTemp1.add(endMarker);
						}
					}
				}

				MyPropertiesLib.getInstance().GPXtracksEndPoints = MarkersTemp;
				MyPropertiesLib.getInstance().GPXtracksStartPoints = MarkersTemp1;

				List<TrackMarker> MarkersTempOSM = new ArrayList<>();
				List<TrackMarker> MarkersTempOSM1 = new ArrayList<>();

				for (i = 0; i < AppState.getInstance().GPXtracksEndPointsOSM.size(); i++) {
					TrackMarker endMarker = AppState.getInstance().GPXtracksEndPointsOSM.get(i);
					TrackMarker startMarker = AppState.getInstance().GPXtracksStartPointsOSM.get(i);
					key = endMarker.getTitle().replace("\n", "") + ".gpx";
					for (Map.Entry mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File((String) mapElement.getKey());

						if (key.equals(f.getName())) {
							osmMap.getOverlays().remove(AppState.getInstance().GPXtracksEndPointsOSM.get(i));
							osmMap.getOverlays().remove(AppState.getInstance().GPXtracksStartPointsOSM.get(i));
						}

						if (!MarkersTempOSM.contains(startMarker)) {
							MarkersTempOSM.add(startMarker);
						}

						if (!MarkersTempOSM1.contains(endMarker)) {
							MarkersTempOSM1.add(endMarker);
						}
					}
				}

				AppState.getInstance().GPXtracksEndPointsOSM = MarkersTempOSM;
				AppState.getInstance().GPXtracksStartPointsOSM = MarkersTempOSM1;

				List<Polyline> MarkersTemp2 = new ArrayList<>();
				for (i = 0; i < MyPropertiesLib.getInstance().GPXtracks.size(); i++) {
					Polyline polyLine = MyPropertiesLib.getInstance().GPXtracks.get(i);
					// A tag of Boolean true marks a polyline that came from the group; any other
					// non-null tag must still be a Boolean or the cast throws and the outer catch
					// ends the whole method.
					if (polyLine.getTag() != null && (Boolean) polyLine.getTag()) {
						MyPropertiesLib.getInstance().GPXtracks.get(i).remove();
					} else {
						MarkersTemp2.add(polyLine);
					}

				}
				MyPropertiesLib.getInstance().GPXtracks = MarkersTemp2;

				List<TrackPolyline> MarkersTempOSM2 = new ArrayList<>();
				for (i = 0; i < AppState.getInstance().GPXtracksOSM.size(); i++) {
					TrackPolyline trackPolyline = AppState.getInstance().GPXtracksOSM.get(i);
					if (trackPolyline.getTag() != null && (Boolean) trackPolyline.getTag()) {
						osmMap.getOverlays().remove(AppState.getInstance().GPXtracksOSM.get(i));
					} else {
						MarkersTempOSM2.add(trackPolyline);
					}
				}
				AppState.getInstance().GPXtracksOSM = MarkersTempOSM2;

				SetClearGPXEnableState(MyPropertiesLib.getInstance().GPXtracks.size() > 0 || AppState.getInstance().GPXtracksOSM.size() > 0);

				String name;
				for (Map.Entry mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
					key = (String) mapElement.getKey();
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
					for (Map.Entry mapElement : MyPropertiesLib.getInstance().GPXtracksfromGroup.entrySet()) {
						File f = new File((String) mapElement.getKey());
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
			ShareDeepLink(BuildLink3());
		}

		private void CreateAndShareShortLink() {
			// The dialog is handed to the completion callback, which runs on this activity, so it
			// can be closed there on success or failure.
			BSProgressDialog dlgProgress = Utils.ShowProgressDiallog(this, getResources().getString(R.string.shareLink), getResources().getString(R.string.creatingLink));

			final String links = BuildDeepLink2().toString();

			p6.b_2.c().a()
					.b(Uri.parse(links))
					.a()
					.addOnCompleteListener(this, task -> shareLinkCompleted(dlgProgress, task));
		}

		private void CreateRemoveAddActivityResultLauncher() {
			removeAddActivityResultLauncher = registerForActivityResult(new e.c_2(),
					result -> handleRemoveAddResult(this, (ActivityResult) result));
		}

		private void CreateSettingsActivityResultLauncher() {
			settingsActivityResultLauncher = registerForActivityResult(new e.c_2(),
					result -> handleSettingsResult(this, (ActivityResult) result));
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
								getMmv(MapsActivity.this).removeAllViews();
								setAdViewWasRemoved(MapsActivity.this, true);
								// Add the newly loaded banner
								getMmv(MapsActivity.this).addView(banner);
								getMmv(MapsActivity.this).setVisibility(View.VISIBLE);

								if (getSlidingLayout(MapsActivity.this).getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
									getSlidingLayout(MapsActivity.this).refreshDrawableState();
								}
							}

						}


						@Override
						public void onBannerLoadFailed(TappxBanner banner, TappxAdError error) {
							// A retry is queued only while an ad view exists and retries are
							// allowed; it runs 30000 ms (30 s) after the failure.
							if (getAdView(MapsActivity.this) != null) {
								if (isBannerRetryAllowed(MapsActivity.this)) {
									// Retry loading the ad after 30 seconds
									getAnchorView(MapsActivity.this).postDelayed(() -> retryBannerLoad(), 30000);
								}
							}
						}

						private void retryBannerLoad() {
							getAdView(MapsActivity.this).loadAd(buildAdRequest(MapsActivity.this));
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
			final MapsActivity activity = this;

			// Delete and cancel share this listener, so deleteTrackConfirmed must tell them apart
			// by `which`. The file and list position are captured for it.
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> activity.deleteTrackConfirmed(delFile, position, dialog, which);

			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			// Back or an outside tap dismisses the dialog without calling the listener, so the
			// track is kept.
			builder.setCancelable(true);
			builder.h(getString(R.string.deleteConf, delFile.getName())).n(R.string.delete, dialogClickListener)
					.j(R.string.cancel, dialogClickListener).u();

		}

}
