// Stand-in for androidx.wear:wear-ongoing (not served): no watch face here shows the ongoing activity; the service's own notification stays as it is.
package androidx.wear.ongoing;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class OngoingActivity {
    private OngoingActivity() {
    }

    public void apply(Context context) {
    }

    public static class Builder {
        public Builder(Context context, int notificationId, NotificationCompat.Builder notificationBuilder) {
        }

        public Builder setStaticIcon(int staticIcon) {
            return this;
        }

        public Builder setTouchIntent(PendingIntent touchIntent) {
            return this;
        }

        public OngoingActivity build() {
            return new OngoingActivity();
        }
    }
}
