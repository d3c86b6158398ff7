// Stand-in for the tappx SDK TappxBanner (not served): an empty view whose every load ends with no fill.
package com.tappx.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class TappxBanner extends FrameLayout {

    private final String appKey;
    private AdSize adSize;
    private int refreshTimeSeconds;
    private TappxBannerListener listener;
    private boolean destroyed;

    public TappxBanner(Context context, String appKey) {
        super(context);
        this.appKey = appKey;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setRefreshTimeSeconds(int seconds) {
        refreshTimeSeconds = seconds;
    }

    public void setListener(TappxBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(new AdRequest());
    }

    /**
     * Never requests anything: it posts a NO_FILL failure to the main thread unless destroyed,
     * unlike the tappx SDK, which fetches an ad.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onBannerLoadFailed(this, TappxAdError.NO_FILL);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public enum AdSize {
        SMART_BANNER
    }
}
