/*
 * Holds an immutable version number and enabled flag and writes them into a Parcel under field ids
 * 2 and 3, the ids BooleanFlagCreator reads back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class BooleanFlag extends ParcelableBase {
    public static final Parcelable.Creator<BooleanFlag> CREATOR = new BooleanFlagCreator();
    public final boolean enabled;
    public final int version;

    public BooleanFlag(int version, boolean enabled) {
        this.version = version;
        this.enabled = enabled;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // start is handed back to finishObjectHeader once both fields are written.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.version);
        ParcelWriter.writeBoolean(parcel, 3, this.enabled);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
