/*
 * Common base type for the status parts that OngoingActivityStatus parcels.
 */
package androidx.wear.ongoing;

import androidx.versionedparcelable.VersionedParcelable;

abstract class StatusPart implements VersionedParcelable {
    StatusPart() {
    }
}
