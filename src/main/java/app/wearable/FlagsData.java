/*
 * Holds an immutable version and two boolean flags, enabled and active, and writes them to a
 * Parcel under ids 2, 3 and 4 for FlagsCreator to read back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class FlagsData extends ParcelableBase {
    public static final Parcelable.Creator<FlagsData> CREATOR = new FlagsCreator();
    public final boolean active;
    public final boolean enabled;
    public final int version;

    /**
     * The parameter order is version, enabled, active; the order the fields are declared in
     * differs and has no effect on the Parcel layout.
     */
    public FlagsData(int version, boolean enabled, boolean active) {
        this.version = version;
        this.enabled = enabled;
        this.active = active;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.version);
        ParcelWriter.writeBoolean(parcel, 3, this.enabled);
        ParcelWriter.writeBoolean(parcel, 4, this.active);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
