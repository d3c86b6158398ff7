package androidx.wear.ongoing;

import android.os.Bundle;

import androidx.versionedparcelable.CustomVersionedParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.versionedparcelable.ParcelUtils;
import androidx.versionedparcelable.VersionedParcelable;

class OngoingActivityStatus extends CustomVersionedParcelable {
    List a = new ArrayList<>();
    Bundle c;
    Map b = new HashMap<>();

    /**
     * Rebuilds the map from bundle c and drops null values. c must already be set.
     */
    @Override
    public void onPostParceling() {
        b = new HashMap<>();
        for (String key : c.keySet()) {
            StatusPart parcelable = (StatusPart) ParcelUtils.getVersionedParcelable(c, key);
            if (parcelable != null) {
                b.put(key, parcelable);
            }
        }
    }

    /**
     * The flag is ignored. Every map entry is copied into a fresh bundle; the list is not.
     */
    @Override
    public void onPreParceling(boolean flag) {
        c = new Bundle();
        for (Map.Entry<String, VersionedParcelable> entry : (Set<Map.Entry<String, VersionedParcelable>>) b.entrySet()) {
            ParcelUtils.putVersionedParcelable(c, entry.getKey(), entry.getValue());
        }
    }

    OngoingActivityStatus() {
    }

    /**
     * Stores both references as given, without copying.
     */
    OngoingActivityStatus(List list, Map map) {
        this.a = list;
        this.b = map;
    }
}
