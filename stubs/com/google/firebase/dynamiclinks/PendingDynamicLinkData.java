// Stand-in for Firebase Dynamic Links (not served; the service is shut down): the link the app was opened with.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    /**
     * The whole link as it came in the intent, deep link in its "link" parameter.
     */
    public Uri getLink() {
        return link;
    }
}
