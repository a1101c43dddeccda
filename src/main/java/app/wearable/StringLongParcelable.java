/*
 * Immutable triple of key, value and long timestamp sent through parcels. writeToParcel writes
 * them as fields 2, 3 and 4, and StringLongCreator, its CREATOR, reads them back by id.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class StringLongParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringLongParcelable> CREATOR = new StringLongCreator();

    public final String key;

    public final String value;

    public final long timestamp;

    public StringLongParcelable(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        // Renumbering any field id here needs the same change in StringLongCreator, which
        // dispatches on these ids.
        SafeParcelWriter.p(parcel, 2, this.key, false);
        SafeParcelWriter.p(parcel, 3, this.value, false);
        SafeParcelWriter.m(parcel, 4, this.timestamp);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
