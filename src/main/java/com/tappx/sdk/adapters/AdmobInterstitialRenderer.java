/*
 * Lets Google's mediation layer load and show Tappx interstitials. loadInterstitial checks the key
 * from the server parameters, destroys any earlier interstitial, then creates a TappxInterstitial
 * with an InterstitialListener. On load, the listener hands this renderer to onSuccess and keeps
 * the returned ad callback for impression, open, close and click reports. Tappx errors map to
 * AdError codes in DOMAIN. showAd shows the ad only once the SDK reports it ready, and finalize
 * destroys it.
 */
package com.tappx.sdk.adapters;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.tappx.sdk.android.AdRequest;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;

import java.util.Locale;

public class AdmobInterstitialRenderer implements MediationInterstitialAd {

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

	private TappxInterstitial interstitial;

	// --------------------------------------------------
	// Event
	// --------------------------------------------------

	private final class InterstitialListener implements TappxInterstitialListener {

		public InterstitialListener(MediationAdLoadCallback loadCallback) {
			this.loadCallback = loadCallback;
		}

		/**
		 * Set only when the load succeeds; shown, dismissed and click events that arrive while it
		 * is null are dropped.
		 */
		private MediationInterstitialAdCallback adCallback;
		private final MediationAdLoadCallback loadCallback;

		@Override
		public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {
			// The cast is needed because loadCallback has a raw type.
			adCallback = (MediationInterstitialAdCallback) loadCallback.onSuccess(AdmobInterstitialRenderer.this);
		}

		@Override
		public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
            loadCallback.onFailure(getError(tappxAdError));
		}

		@Override
		public void onInterstitialShown(TappxInterstitial tappxInterstitial) {
			// For a single show event, the impression is reported before the open.
			if (adCallback != null)
				adCallback.reportAdImpression();

			if (adCallback != null)
				adCallback.onAdOpened();
		}

		@Override
		public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
			if (adCallback != null)
				adCallback.onAdClosed();
		}

		@Override
		public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
			if (adCallback != null)
				adCallback.reportAdClicked();
		}

	}

	// --------------------------------------------------
	// Private
	// --------------------------------------------------

	private AdError getError(TappxAdError error) {
		// For example, NETWORK_ERROR becomes AdError(3, "Network error", DOMAIN), and unlisted
		// values get code 4 with their lower-case enum name as the message.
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
	 * Clears the field even when nothing was loaded, so later loads always start from null.
	 */
	private void checkDestroyCurrentAd() {
		if (interstitial != null)
			interstitial.destroy();

		interstitial = null;
	}

	// --------------------------------------------------
	// Public
	// --------------------------------------------------

	public void loadInterstitial(MediationInterstitialAdConfiguration admobConfiguration,
			MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {

		final String appKey = admobConfiguration.getServerParameters().getString(SERVER_PARAMETER);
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

		// This runs only after both key checks pass, so a rejected key keeps any earlier
		// interstitial.
		checkDestroyCurrentAd();

		// create and set Tappx Interstitial
		interstitial = new TappxInterstitial(admobConfiguration.getContext(), placement);
		// set listener
		interstitial.setListener(new InterstitialListener(callback));
		// load interstitial
		interstitial.loadAd(admobRequest);

		Log.v("Tappx", "Loading " + getClass().getSimpleName());
	}

	@Override
	public void showAd(Context context) {
		// When the SDK does not report the ad as ready, the call returns without showing anything
		// and makes no callback.
		if (interstitial.isReady())
			interstitial.show();
	}

    @Override
    protected void finalize() throws Throwable {
        // When the renderer is garbage-collected, this destroys the interstitial after the
        // superclass finalize has run.
        super.finalize();
        checkDestroyCurrentAd();
    }

}
