// Stand-in for AdMob MediationBannerAdCallback (not served).
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
}
