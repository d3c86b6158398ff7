/*
 * Chooses between GPS heading and another source with hysteresis: GPS is entered at 1.5 m/s and
 * left below 0.8 m/s, so speeds in between keep the current choice.
 */
package com.jalravia.enduro.lib;

public final class HeadingSource {
	private static final float GPS_ON_SPEED  = 1.5f;  // m/s
	private static final float GPS_OFF_SPEED = 0.8f;  // hysteresis

	private boolean fromGps = false;

	/**
	 * @return true if the GPS heading should be used
	 */
	public boolean Update(float speedMs, int accuracy) {
		// Any nonzero accuracy counts as good; zero always forces non-GPS mode.
		boolean good = accuracy != 0;

		if (fromGps) {
			// Already in GPS mode - require "good" + speed to keep using GPS
			if (!good || speedMs < GPS_OFF_SPEED) {
				fromGps = false;
				return false;          // leave GPS mode
			}
			return true;               // stay in GPS mode
		} else {
			// Not in GPS mode - switch to GPS when good + fast enough
			if (good && speedMs >= GPS_ON_SPEED) {
				fromGps = true;
				return true;
			}
			return false;
		}
	}

	public boolean FromGps() { return fromGps; }
}
