// Stand-in for Firebase Storage (not served): an object's name and its custom metadata.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {
    private final String name;
    final Map<String, String> custom = new HashMap<>();

    StorageMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCustomMetadata(String key) {
        return custom.get(key);
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata(null);

        /**
         * A null value leaves the key out.
         */
        public Builder setCustomMetadata(String key, String value) {
            if (value != null) metadata.custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
