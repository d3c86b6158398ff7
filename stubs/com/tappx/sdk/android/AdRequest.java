// Stand-in for the tappx SDK AdRequest (not served): an ad request with no options set.
package com.tappx.sdk.android;

public class AdRequest {
}
