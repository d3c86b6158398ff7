// Stand-in for AdMob ResponseInfo (not served): no ad response ever arrives, so it carries nothing.
package com.google.android.gms.ads;

public final class ResponseInfo {

    private ResponseInfo() {
    }
}
