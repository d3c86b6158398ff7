// Stand-in for AdMob MediationAdCallback (not served): events a mediated ad reports.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();
}
