// Stand-in for the Wearable Data Layer (not served): the typed values of an item, kept in a Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.util.Objects;

public class DataMap {
    private final Bundle bundle;

    DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    DataMap copy() {
        return new DataMap(new Bundle(bundle));
    }

    @SuppressWarnings("deprecation")
    boolean sameAs(DataMap other) {
        if (!bundle.keySet().equals(other.bundle.keySet())) return false;
        for (String key : bundle.keySet()) {
            if (!Objects.deepEquals(bundle.get(key), other.bundle.get(key))) return false;
        }
        return true;
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        bundle.putByteArray(key, value);
    }

    public int getInt(String key) {
        return bundle.getInt(key);
    }

    public long getLong(String key) {
        return bundle.getLong(key);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public byte[] getByteArray(String key) {
        return bundle.getByteArray(key);
    }
}
