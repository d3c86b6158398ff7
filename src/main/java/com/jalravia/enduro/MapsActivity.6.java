package com.jalravia.enduro;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.wearable.DataClient;
import com.google.android.material.textfield.TextInputLayout;
import com.jjoe64.graphview.GraphView;
import com.jalravia.enduro.lib.GPXWriter;
import com.jalravia.enduro.lib.MyPropertiesLib;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, OnMapsSdkInitializedCallback, DataClient.OnDataChangedListener {
	private String CurrentDeviceID;
	private GoogleMap mMap;
	private Activity activity;
	private GPXWriter gpxWriter;
	private Context appContext;
	private ConsentStatus _consentStatus;

	private float displayDensity;
	private int iconSize;

	private MapView osmMap;

	// menu
	private DrawerLayout mDrawerLayout;

	private int loadingGPXIndex;

	private boolean exitWithBtn;
	public Location lastGpxTrackPoint;

	private List<Location> gpxListCur;

	private final DateFormat displdf;
	private StatsValue trackDescrSV;
	private LinearLayout seekBarTrackLL;

	private final Map<String, Marker> speedVectorsText;
	private final Map<String, TrackMarker> speedVectorsTextOSM;

	private boolean aero;
	private RelativeLayout graphContent;
	private GraphView graph;

	private boolean newTag;
	private final Random random;
	public Map<String, Integer> selfTagsMapCol;

	private String GetSnippetTextTrackPoint(Location location, float rotationDegrees, Location location2, float distanceTwoPointsM, double alt) {
		String result = "";
		// A time of 0 means the fix has no timestamp, so the date line is skipped.
		if (location.getTime() != 0) {
			result += displdf.format(new Date(location.getTime()));
			result += System.lineSeparator();
		}

		// The duration is shown only when both points have timestamps. It is positive when
		// location2 is the earlier point.
		if (location.getTime() != 0 && location2.getTime() != 0) {
			long duration = location.getTime() - location2.getTime();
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
		result += System.lineSeparator() + Utils.GetAltDiffCaption(appContext) + " " + Utils.altitudeText(alt, MyPropertiesLib.getInstance().units == 1, this);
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
					s8.d_2 series = new s8.d_2();
					series.t(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
					series.x(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
					series.y(true);

					s8.d_2 mSeries2 = new s8.d_2();
					mSeries2.t(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
					List<s8.b_2> mSpeedSeriesXY = new ArrayList<>();
					List<s8.b_2> mAltitudeSeriesXY = new ArrayList<>();
					float minAltitude = Float.MAX_VALUE;
					float maxAltitude = 0;
					float minSpeed = Float.MAX_VALUE;
					float maxSpeed = 0;
					for (int i = 0; i < gpxListCur.size(); i++) {
						float speed = gpxListCur.get(i).getSpeed();
						float altitude = (float) gpxListCur.get(i).getAltitude();

						mAltitudeSeriesXY.add(new s8.b_2(i, altitude));
						mSpeedSeriesXY.add(new s8.b_2(i, speed));

						minAltitude = Math.min(minAltitude, altitude);
						maxAltitude = Math.max(maxAltitude, altitude);
						minSpeed = Math.min(minSpeed, speed);
						maxSpeed = Math.max(maxSpeed, speed);
					}
					s8.b_2[] aa = mAltitudeSeriesXY.toArray(new s8.b_2[0]);
					series.r(aa);
					graph.a(series);

					s8.b_2[] aa2 = mSpeedSeriesXY.toArray(new s8.b_2[0]);
					mSeries2.r(aa2);
					graph.getSecondScale().a(mSeries2);

					// The speed scale is bounded by the lowest and highest speeds in the track.
					graph.getSecondScale().o(minSpeed);
					graph.getSecondScale().n(maxSpeed);

					graph.getViewport().I(true);
					graph.getViewport().C(0);
					graph.getViewport().A(gpxListCur.size() - 1);
					UpdateGraphPosition(gpxListCur.size() - 1);
					// tapping a point of the altitude series moves the graph position marker
					series.u((tappedSeries, dataPoint) -> SpeedGraphPointTapped(tappedSeries, dataPoint));

					graph.setTitle(devID);
				}
			}
		}
		catch (Exception err) {
			// Any drawing failure is shown to the user instead of being thrown.
			ShowToast(err.getLocalizedMessage());
		}
	}

	private void DrawSpeedVector(final String devID, LatLng loc, float speed, float bearing, int A, float opacLev, int raisedAl) {
		try {
			// A vector is drawn only in aero mode or when speed vectors are enabled, and only if
			// raisedAl is positive or speed exceeds 1.5. Otherwise the existing markers are
			// hidden, not removed, so they can be reused later.
			if ((aero || AppState.getInstance().showSpeedVector) && (raisedAl > 0 || speed > 1.5))
			{
				// This caps the value passed to the bitmap drawing, so very high speeds all draw
				// as 100.
				if (speed > 100) {
					speed = 100;
				}
				int curClr;
				// The device's own marker is always blue. Other devices take their colour from
				// index A.
				if (CurrentDeviceID.equalsIgnoreCase(devID)) {
					curClr = Color.BLUE;
				} else {
					curClr = Utils.getColorFromIndex(A);
				}
				String dig = "";
				if (AppState.getInstance().showAlitude || aero) {
					dig = Utils.altitudeText(raisedAl, MyPropertiesLib.getInstance().units == 1, appContext);
				}
				BitmapDescriptor bmd = Utils.DrawTextAndLineToBitmapDescriptor(dig, 8, speed, curClr, displayDensity, iconSize);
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
					Bitmap bmOSM = Utils.DrawTextAndLineToBitmap(dig, 8, speed, curClr, displayDensity, iconSize);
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
							markerCurOSM.setPosition(new tb.e_2(loc.latitude, loc.longitude));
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
			alertDialog.r(R.string.newTag);
		}
		else {
			alertDialog.r(R.string.editTag);
		}
		params.setMargins(20, 20, 20, 20);
		ScrollView sv = new ScrollView(this);
		LinearLayout linearL = new LinearLayout(this);
		linearL.setLayoutParams(params);
		linearL.setOrientation(LinearLayout.VERTICAL);
		final TextInputLayout til1 = new TextInputLayout(this);
		til1.setLayoutParams(params);
		til1.setHint(getString(R.string.title));
		final AutoCompleteTextView editText1 = new AutoCompleteTextView(this);
		editText1.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		String s = markerCur.getTitle();
		editText1.setText(s);
		editText1.setImeOptions(0x00000006);
		editText1.setSelectAllOnFocus(true);
		til1.addView(editText1);
		linearL.addView(til1);
		final TextInputLayout til2 = new TextInputLayout(this);
		til2.setLayoutParams(params);
		til2.setHint(getString(R.string.snippet));
		final AutoCompleteTextView editText2 = new AutoCompleteTextView(this);
		editText2.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		String s2 = markerCur.getSnippet();
		editText2.setText(s2);
		editText2.setImeOptions(0x00000006);
		editText2.setSelectAllOnFocus(true);
		til2.addView(editText2);
		linearL.addView(til2);

		final AutoCompleteTextView editText3 = new AutoCompleteTextView(this);
		final TextInputLayout til3 = new TextInputLayout(this);
		til3.setLayoutParams(params);
		til3.setHint(getString(R.string.color));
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
		ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.listColor2));

		editText3.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		editText3.setText(getResources().getStringArray(R.array.listColor2)[secondDozen]);

		editText3.setImeOptions(0x00000006);
		editText3.setSelectAllOnFocus(true);

		editText3.setAdapter(adp1);
		// Without a key listener the colour field cannot be typed into. A touch opens the
		// dropdown, and returning false lets normal touch handling continue.
		editText3.setKeyListener(null);
		editText3.setOnTouchListener((v, event) -> {
			((AutoCompleteTextView)v).showDropDown();
			return false;
		});

		til3.addView(editText3);
		linearL.addView(til3);
		sv.addView(linearL);
		alertDialog.t(sv);
		alertDialog.n(R.string.ok, (dialog, which) -> EditTagOkClicked(markerCur, editText1, editText2, markerCurOSM, editText3, doEdit, dialog, which));
		alertDialog.j(R.string.cancel, (dialog, which) -> EditTagCancelClicked(markerCur, markerCurOSM, dialog, which));

		alertDialog.u();
	}

	private void DrawPath(final String deviceId, LatLng loc, int A) {
		try {
			// The own device's path is always blue, whatever colour index was passed.
			if (CurrentDeviceID.equalsIgnoreCase(deviceId))
				A = Color.BLUE;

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
				options.color(A);
				MyPropertiesLib.getInstance().pathes.put(deviceId, mMap.addPolyline(options));
			}
			if (MyPropertiesLib.getInstance().IsOSM() && osmMap != null) {
				TrackPolyline mPathOSMCur;
				if (AppState.getInstance().pathesOSM.containsKey(deviceId))
				{
					mPathOSMCur = (TrackPolyline) AppState.getInstance().pathesOSM.get(deviceId);
					// The points are copied, extended and set back so the polyline takes the new
					// point; invalidate then redraws the map.
					List<tb.e_2> mPointsCur = new ArrayList<>(mPathOSMCur.getActualPoints());
					mPointsCur.add(new tb.e_2(loc.latitude, loc.longitude));
					mPathOSMCur.setPoints(mPointsCur);
					osmMap.invalidate();
				}
				else {
					mPathOSMCur = new TrackPolyline(osmMap);
					mPathOSMCur.addPoint(new tb.e_2(loc.latitude, loc.longitude));
					mPathOSMCur.getOutlinePaint().setStrokeWidth(7);
					mPathOSMCur.getOutlinePaint().setColor(A);
					AppState.getInstance().pathesOSM.put(deviceId, mPathOSMCur);
					osmMap.getOverlays().add(0, mPathOSMCur);
				}
			}
		} catch (Exception err) {
			System.err.println(err.getLocalizedMessage());
		}
	}

	private void FillTrackParameterValues(String title, String snippet) {
		LinearLayout lllstat = findViewById(R.id.gpxStatisticLL);

		if (lllstat == null)
			return;

		// When both values are null, the statistics panel is hidden.
		if (title != null || snippet != null)
		{
			lllstat.setVisibility(View.VISIBLE);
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
			lllstat.setVisibility(View.GONE);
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

			AdRequest ar = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
			return ar;

		} else {
			AdRequest ar = new AdRequest.Builder().build();
			return ar;
		}
	}
}
