// Stand-in for androidx.wear:wear-ongoing (not served): the library's data holder, only the fields OngoingActivityDataParcelizer reads and writes.
package androidx.wear.ongoing;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class OngoingActivityData {
    Icon a;
    Icon b;
    OngoingActivityStatus c;
    PendingIntent d;
    String e;
    /**
     * -1 is unset: the parcelizer does not write it.
     */
    int f = -1;
    String g;
    boolean h;
    String i;
    String j;
}
