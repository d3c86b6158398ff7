// Stand-in for AdMob AdSize (not served): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // An anchored adaptive banner is about 15% of the screen height, from 50 to 90 dp.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int heightDp = Math.round(dm.heightPixels / dm.density * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, heightDp)));
    }
}
