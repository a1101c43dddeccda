/*
 * Pairs an int code with a DataPayload and writes them into a Parcel under ids 2 and 3, the ids
 * DataEnvelopeCreator reads.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class DataEnvelope extends ParcelableBase {
    public static final Parcelable.Creator<DataEnvelope> CREATOR = new DataEnvelopeCreator();
    public final int code;
    public final DataPayload payload;

    public DataEnvelope(int code, DataPayload dataPayload) {
        this.code = code;
        this.payload = dataPayload;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.code);
        // The payload is written through its own Parcelable form, and the caller's flags are
        // passed on.
        ParcelWriter.writeParcelable(parcel, 3, this.payload, flags, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
