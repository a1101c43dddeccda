/*
 * Carries a single int count across a Parcel, written under id 2 so that CountCreator, its
 * CREATOR, can read it back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class CountResult extends ParcelableBase {
    public static final Parcelable.Creator<CountResult> CREATOR = new CountCreator();
    public final int count;

    public CountResult(int count) {
        this.count = count;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // start is the value finishObjectHeader needs once count is written.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.count);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
