/*
 * Rebuilds a DataEnvelope from a Parcel: id 2 becomes code, and id 3 is read as a DataPayload
 * through DataPayload.CREATOR, matching the ids DataEnvelope.writeToParcel uses.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DataEnvelopeCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new DataEnvelope[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int code = 0;
        // If id 3 never appears, the envelope is built with a null payload, and a missing id 2
        // leaves code at 0.
        DataPayload dataPayload = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    // Other ids go to w with their header.
                    SafeParcelReader.w(parcel, header);
                } else {
                    dataPayload = SafeParcelReader.d(parcel, header, DataPayload.CREATOR);
                }
            } else {
                code = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new DataEnvelope(code, dataPayload);
    }
}
