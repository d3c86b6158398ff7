/*
 * Converts OngoingActivityData to and from a VersionedParcel by numbered field ids 1 to 10. read
 * starts from a fresh object and lets each id that is present overwrite the matching field. write
 * leaves out nulls and the -1 int, so those fields keep their defaults when read back.
 */
package androidx.wear.ongoing;

import androidx.versionedparcelable.VersionedParcel;

public final class OngoingActivityDataParcelizer {

    /**
     * Each read call gets the field's current value as its fallback, so an id absent from the
     * parcel leaves the constructor default in place.
     */
    public static OngoingActivityData read(VersionedParcel parcel) {
        OngoingActivityData obj = new OngoingActivityData();
        obj.a = parcel.readParcelable(obj.a, 1);
        obj.j = parcel.readString(obj.j, 10);
        obj.b = parcel.readParcelable(obj.b, 2);
        obj.c = parcel.readVersionedParcelable(obj.c, 3);
        obj.d = parcel.readParcelable(obj.d, 4);
        obj.e = parcel.readString(obj.e, 5);
        obj.f = parcel.readInt(obj.f, 6);
        obj.g = parcel.readString(obj.g, 7);
        obj.h = parcel.readBoolean(obj.h, 8);
        obj.i = parcel.readString(obj.i, 9);
        return obj;
    }

    public static void write(OngoingActivityData obj, VersionedParcel parcel) {
        // Both serialization flags are turned off before any field is written.
        parcel.setSerializationFlags(false, false);
        if (obj.a != null) {
            parcel.writeParcelable(obj.a, 1);
        }
        if (obj.j != null) {
            parcel.writeString(obj.j, 10);
        }
        // Fields b, d and h (ids 2, 4, 8) are written without a null or default check, so they
        // always occupy their ids.
        parcel.writeParcelable(obj.b, 2);
        if (obj.c != null) {
            parcel.writeVersionedParcelable(obj.c, 3);
        }
        parcel.writeParcelable(obj.d, 4);
        if (obj.e != null) {
            parcel.writeString(obj.e, 5);
        }
        // -1 is skipped, so for example f = -1 is not written and read restores the object's own
        // default for id 6.
        if (-1 != obj.f) {
            parcel.writeInt(obj.f, 6);
        }
        if (obj.g != null) {
            parcel.writeString(obj.g, 7);
        }
        parcel.writeBoolean(obj.h, 8);
        if (obj.i != null) {
            parcel.writeString(obj.i, 9);
        }
    }
}
