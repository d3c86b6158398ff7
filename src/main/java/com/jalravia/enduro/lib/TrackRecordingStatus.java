/*
 * Builds the status line shown while recording, or null when there is nothing to report. It checks
 * precise-location permission first and only then the filter state, with null for RECORDING.
 */
package com.jalravia.enduro.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class TrackRecordingStatus {
  private TrackRecordingStatus() {
  }

  public static String Text(Context context, boolean recording, boolean useAccurateGpsOnly, TrackPointFilter filter) {
    if (!recording)
      return null;

    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      return context.getString(R.string.rec_no_precise_location);
    }

    // Filter states are reported only when accurate-GPS-only recording is on and a filter exists.
    if (!useAccurateGpsOnly || filter == null)
      return null;

    switch (filter.GetState()) {
      case WAITING_GPS:
        float accuracy = filter.GetLastAccuracy();
        // Shows the last accuracy, in the unit system chosen by MyPropertiesLib.units, or an
        // ellipsis when no accuracy is known yet.
        String accuracyText = accuracy > 0
            ? "\u00B1" + Utils.distanceText(accuracy, MyPropertiesLib.getInstance().units == 1, context)
            : "\u2026";
        return context.getString(R.string.rec_waiting_accurate_gps, accuracyText);
      case WEAK_SIGNAL:
        return context.getString(R.string.rec_weak_gps);
      case RECORDING:
      default:
        return null;
    }
  }
}
