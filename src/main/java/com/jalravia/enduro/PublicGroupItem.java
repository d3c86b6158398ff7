package com.jalravia.enduro;

import g8.a_2;

/**
 * Immutable name and description of one public group.
 */
public class PublicGroupItem {
    @a_2

    public final String n;
    @a_2

    public final String d;

    public PublicGroupItem(final String name, final String description) {
        this.n = name;
        this.d = description;
    }
}
