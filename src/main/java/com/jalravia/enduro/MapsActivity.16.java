package com.jalravia.enduro;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.DataClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.Utils;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * Only one of the Google map and the OSM MapView is visible at a time, chosen by mapBase.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
	private Button editTagBtn, removeTagBtn, newTagBtn, applyTagBtn;
	private SwitchCompat shareTagSwitch;
	/**
	 * True only while UpdateTagButtonsState sets the share switch from code.
	 */
	private boolean shareTagSet;

	private PointListAdapter pointsAdapter;
	/**
	 * Keyed by tag id string; a key here means this device owns the tag.
	 */
	public Map<String, Marker> selfTagsMap;
	private final List<String> sheredTagIds;

	/**
	 * tagToMove and tagToMoveOSM are non-null while a tag is being placed.
	 */
	private Marker tagToMove, selectedTag;
	private TrackMarker tagToMoveOSM, selectedTagOSM;
	
	private String CurrentDeviceID;
	private FirebaseAnalytics mFirebaseAnalytics;
	private GoogleMap mMap;

	private ScaleBarOverlay mScaleBar;
	private MapView osmMap;

	private boolean aero; // application working in aero mode
	/**
	 * While true, settings changes are stored without clearing or redrawing the map.
	 */
	private boolean initialization;
	private boolean forceMapTypeUpdate;
	private boolean wantLoadSharedGPXTracks, isNetConnected;
	private Context appContext;
	private String gpxFolder, CurrentDeviceName;
	/**
	 * minutesToShow holds minutes, converted from the hours preference.
	 */
	private long minutesToShow, reliableAccuracy;
	private int requestLocationDelaySec, textColorInd, iconColorInd;
	private ImageView publicGroupIcon;
	private MenuItem kmzGroup;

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
									osmMap.setTileSource(rb.f_2.a);
								} else if (MyPropertiesLib.getInstance().mapType == 2) {
									osmMap.setTileSource(rb.f_2.q);
								} else if (MyPropertiesLib.getInstance().mapType == 3) {
									osmMap.setTileSource(rb.f_2.m);
								} else if (MyPropertiesLib.getInstance().mapType == 4) {
									osmMap.setTileSource(rb.f_2.l);
								} else if (MyPropertiesLib.getInstance().mapType == 5) {
									osmMap.setTileSource(rb.f_2.b);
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
						kmzGroup.setVisible(((Build.VERSION.SDK_INT<30) || (AppState.getInstance().requestPermissionStorage)) && (!MyPropertiesLib.getInstance().isTV));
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
					minutesToShow = (long) 12 * 60;
				}
			} else {
				minutesToShow = (long) 12 * 60;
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
				String tv = value;

				// The analytics event fires only on a real change outside initialization; the
				// folder is stored either way.
				if (!tv.equals(gpxFolder)) { // gpxFolder was changed
					if (mFirebaseAnalytics != null) {
						if (!initialization)
							mFirebaseAnalytics.a("eva_" + key, null);
					}
				}
				gpxFolder = tv;
			}
		}

		// Device name
		if (key.equalsIgnoreCase("example_text")) {
			if (!value.isEmpty()) {
				String tmpTxt = value;

				CurrentDeviceName = tmpTxt;
				// The name is sent to wear on every call, during initialization and when it has
				// not changed.
				Utils.ReadSharedPreferencesAndSendToWear(this);
			}
		}

		// update_gps_delay
		if (key.equalsIgnoreCase("update_gps_delay")) {
			if (!value.isEmpty()) {
				try {
					int updgpsd = Integer.parseInt(value);

					if (requestLocationDelaySec != updgpsd){
						LogEvent(key, updgpsd);
					}
					// Updates are removed and requested again on every call, even with an
					// unchanged delay, so only one listener stays registered. An unparsable value
					// sets the delay to 0 without touching the current updates.
					requestLocationDelaySec = updgpsd;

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
							entry.getValue().r(CurrentDeviceID).v();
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
					newTagBtn.setAlpha(0.7f);

					applyTagBtn.setEnabled(true);
					applyTagBtn.setAlpha(1f);
				} else {
					newTagBtn.setEnabled(true);
					newTagBtn.setAlpha(1f);

					applyTagBtn.setEnabled(false);
					applyTagBtn.setAlpha(0.7f);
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
						removeTagBtn.setAlpha(0.7f);
					}

					if (isCurrentDeviceOwner) {
						editTagBtn.setAlpha(1f);
					} else {
						editTagBtn.setAlpha(0.7f);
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
					editTagBtn.setAlpha(0.7f);

					shareTagSwitch.setEnabled(false);

					removeTagBtn.setEnabled(false);
					removeTagBtn.setAlpha(0.7f);

				}

				// Update the selection in the points list
				pointsAdapter.setSelected(selectedTag);
			} else { // We need to update button states for OSM type of map
				// Allow new tag if new tag from long tap is not requested
				if (tagToMoveOSM != null) {
					newTagBtn.setEnabled(false);
					newTagBtn.setAlpha(0.7f);

					// Enable the applyTagBtn
					applyTagBtn.setEnabled(true);
					applyTagBtn.setAlpha(1f);
				} else {
					newTagBtn.setEnabled(true);
					newTagBtn.setAlpha(1f);

					applyTagBtn.setEnabled(false);
					applyTagBtn.setAlpha(0.7f);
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
						removeTagBtn.setAlpha(0.7f);
					}

					if (isCurrentDeviceOwner) {
						editTagBtn.setAlpha(1f);
					} else {
						editTagBtn.setAlpha(0.7f);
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
					editTagBtn.setAlpha(0.7f);

					shareTagSwitch.setEnabled(false);

					removeTagBtn.setEnabled(false);
					removeTagBtn.setAlpha(0.7f);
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


}
