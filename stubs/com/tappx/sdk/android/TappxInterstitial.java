// Stand-in for the tappx SDK TappxInterstitial (not served): every load ends with no fill, so it is never ready.
package com.tappx.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TappxInterstitial {

    private final String appKey;
    private boolean autoShowWhenReady = true;
    private TappxInterstitialListener listener;
    private boolean destroyed;

    public TappxInterstitial(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
        this.autoShowWhenReady = autoShowWhenReady;
    }

    public void setListener(TappxInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(new AdRequest());
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onInterstitialLoadFailed(this, TappxAdError.NO_FILL);
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
        // Nothing was loaded, so there is nothing to show.
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
