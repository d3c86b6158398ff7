// Stand-in for AdMob MediationInterstitialAdCallback (not served).
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialAdCallback extends MediationAdCallback {
}
