/*
 * Stores a list and a map of named StatusPart values as a CustomVersionedParcelable. The map
 * cannot be parcelled directly, so onPreParceling copies it into partsBundle before writing, and
 * onPostParceling rebuilds the map from that bundle after reading.
 */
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
    Bundle partsBundle;
    Map parts = new HashMap<>();

    /**
     * Rebuilds the map from partsBundle and drops null values. partsBundle must already be set.
     */
    @Override
    public void onPostParceling() {
        parts = new HashMap<>();
        for (String key : partsBundle.keySet()) {
            StatusPart parcelable = ParcelUtils.getVersionedParcelable(partsBundle, key);
            if (parcelable != null) {
                parts.put(key, parcelable);
            }
        }
    }

    @Override
    public void onPreParceling(boolean flag) {
        // A new Bundle on every call keeps keys removed from parts since an earlier parceling out
        // of the bundle.
        partsBundle = new Bundle();
        // The entry set is cast unchecked, so every value must be a VersionedParcelable or the put
        // call fails.
        for (Map.Entry<String, VersionedParcelable> entry : (Set<Map.Entry<String, VersionedParcelable>>) parts.entrySet()) {
            ParcelUtils.putVersionedParcelable(partsBundle, entry.getKey(), entry.getValue());
        }
    }

    OngoingActivityStatus() {
    }

    /**
     * The given list and map are stored as they are, not copied, so later changes by the caller
     * show up here.
     */
    OngoingActivityStatus(List list, Map map) {
        this.a = list;
        this.parts = map;
    }
}
