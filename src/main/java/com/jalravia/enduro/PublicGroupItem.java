/*
 * Immutable pair of a name and a description, stored in short fields n and d that are marked for
 * Gson serialization.
 */
package com.jalravia.enduro;

import com.google.gson.annotations.Expose;

public class PublicGroupItem {
    @Expose

    public final String n;
    @Expose

    public final String d;

    public PublicGroupItem(final String name, final String description) {
        this.n = name;
        this.d = description;
    }
}
