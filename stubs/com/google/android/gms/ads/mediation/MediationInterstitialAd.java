// Stand-in for AdMob MediationInterstitialAd (not served).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
