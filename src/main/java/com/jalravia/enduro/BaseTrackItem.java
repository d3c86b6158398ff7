/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.jalravia.enduro;

public abstract class BaseTrackItem {
}
