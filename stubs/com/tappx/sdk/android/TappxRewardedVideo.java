// Stand-in for the tappx SDK TappxRewardedVideo (not served): every load ends with no fill, so no video plays.
package com.tappx.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TappxRewardedVideo {

    private final String appKey;
    private boolean autoShowWhenReady = true;
    private TappxRewardedVideoListener listener;
    private boolean destroyed;

    public TappxRewardedVideo(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
        this.autoShowWhenReady = autoShowWhenReady;
    }

    public void setListener(TappxRewardedVideoListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onRewardedVideoLoadFailed(this, TappxAdError.NO_FILL);
        });
    }

    public void show() {
        // Nothing was loaded, so there is nothing to show.
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
