// Stand-in for Firebase Dynamic Links (not served; the service is shut down): links stay long, and an opening link is read from the intent itself.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * A long dynamic link carries its deep link in the "link" parameter; any other intent has none
     * and gives null.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        boolean isLink = data != null && data.isHierarchical() && data.getQueryParameter("link") != null;
        return Tasks.forResult(isLink ? new PendingDynamicLinkData(data) : null);
    }
}
