// Stand-in for the tappx SDK TappxAdError (not served).
package com.tappx.sdk.android;

public enum TappxAdError {
    NO_FILL,
    NETWORK_ERROR
}
