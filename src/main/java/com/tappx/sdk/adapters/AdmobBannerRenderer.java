/*
 * Lets Google's mediation layer load Tappx banners. loadBanner checks the key from the server
 * parameters, destroys any earlier banner, then creates a TappxBanner with a BannerListener. The
 * listener turns Tappx events into Google callbacks. A successful load hands back this renderer,
 * whose getView returns the banner, and the ad callback returned by onSuccess then carries
 * impression, click, open and close reports. Tappx errors map to AdError codes in DOMAIN.
 */
package com.tappx.sdk.adapters;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.tappx.sdk.android.AdRequest;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;

import java.util.Locale;

public class AdmobBannerRenderer implements MediationBannerAd {

	// --------------------------------------------------
	// Constants
	// --------------------------------------------------

	private static final String SERVER_PARAMETER = "parameter";

	private static final String DOMAIN = "com.tappx.mediation.google";

	private static final int ERROR_CODE_INVALID_SERVER_PARAMETER = 1;

	private static final int ERROR_CODE_NO_FILL = 2;

	private static final int ERROR_CODE_NETWORK_ERROR = 3;

	private static final int ERROR_UNDEFINED = 4;

	private static final int ERROR_PLAYBACK_ERROR = 5;

	// --------------------------------------------------
	// Members
	// --------------------------------------------------

	private TappxBanner banner;

	// --------------------------------------------------
	// Event
	// --------------------------------------------------

	private final class BannerListener implements TappxBannerListener {

		public BannerListener(MediationAdLoadCallback loadCallback) {
			this.loadCallback = loadCallback;
		}

		/**
		 * Stays null until onBannerLoaded, so a click or expand event before then is dropped.
		 */
		private MediationBannerAdCallback adCallback;

		private final MediationAdLoadCallback loadCallback;

		@Override
		public void onBannerClicked(TappxBanner tappxBanner) {
			if (adCallback != null)
				adCallback.reportAdClicked();
		}

		@Override
		public void onBannerCollapsed(TappxBanner tappxBanner) {
			adCallback.onAdClosed();
		}

		@Override
		public void onBannerExpanded(TappxBanner tappxBanner) {
			if (adCallback != null)
				adCallback.onAdOpened();
		}

		@Override
		public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError tappxAdError) {
			loadCallback.onFailure(getError(tappxAdError));
		}

		@Override
		public void onBannerLoaded(TappxBanner tappxBanner) {
			// onSuccess must run before any other report, because it supplies the callback those
			// reports use. The cast is needed because loadCallback has a raw type.
			adCallback = (MediationBannerAdCallback) loadCallback.onSuccess(AdmobBannerRenderer.this);
			// One impression is reported as soon as the banner loads; an expand opens the ad.
			adCallback.reportAdImpression();
		}

	}

	// --------------------------------------------------
	// Private
	// --------------------------------------------------

	private AdError getError(TappxAdError error) {
		// NO_FILL and NETWORK_ERROR get codes 2 and 3. Any other value gets code 4, with its enum
		// name in lower case as the message.
		switch (error) {
		case NO_FILL:
			return new AdError(ERROR_CODE_NO_FILL, "No Fill", DOMAIN);
		case NETWORK_ERROR:
			return new AdError(ERROR_CODE_NETWORK_ERROR, "Network error", DOMAIN);

		default:
			return new AdError(ERROR_UNDEFINED, error.toString().toLowerCase(Locale.US), DOMAIN);
		}
	}

	/**
	 * Clears the field even when no banner existed, so the next create always starts from null.
	 */
	private void checkDestroyCurrentAd() {
		if (banner != null)
			banner.destroy();

		banner = null;
	}

	// --------------------------------------------------
	// Public
	// --------------------------------------------------

	@Override
	public View getView() {
		// Null until a load with a valid key has created a banner.
		return banner;
	}

	public void loadBanner(final MediationBannerAdConfiguration configuration,
			MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {

		final String appKey = configuration.getServerParameters().getString(SERVER_PARAMETER);
		// A key of only spaces passes this check and is rejected after trimming below, with the
		// message "Missing App key".
		if (appKey == null || appKey.isEmpty()) {
			Log.e("Tappx", "Admob adapter: invalid app key as server parameter");
			callback.onFailure(new AdError(ERROR_CODE_INVALID_SERVER_PARAMETER, "Invalid server parameter", DOMAIN));
			return;
		}

		AdRequest admobRequest = new AdRequest();
		// The placement key is the server parameter itself (the SDK's own key parser is internal).
		String placement = appKey.trim();

		if (placement == null || placement.isEmpty()) {
			Log.e("Tappx", "Admob adapter: invalid app key as server parameter");
			callback.onFailure(new AdError(ERROR_CODE_INVALID_SERVER_PARAMETER, "Missing App key", DOMAIN));
			return;
		}

		// This runs only after both key checks pass, so a bad key leaves any earlier banner in
		// place.
		checkDestroyCurrentAd();

		// create and set Tappx Banner
		banner = new TappxBanner(configuration.getContext(), placement);
		// set listener
		banner.setListener(new BannerListener(callback));
		// load banner
		banner.loadAd(admobRequest);

		Log.v("Tappx", "Loading " + getClass().getSimpleName());
	}
}
