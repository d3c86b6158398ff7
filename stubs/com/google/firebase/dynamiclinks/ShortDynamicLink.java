// Stand-in for Firebase Dynamic Links (not served; the service is shut down): the result of buildShortDynamicLink.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
