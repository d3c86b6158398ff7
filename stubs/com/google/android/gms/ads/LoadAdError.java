// Stand-in for AdMob LoadAdError (not served): the failure every ad load ends with here.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    private final AdError cause;
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.cause = cause;
        this.responseInfo = responseInfo;
    }
}
