/*
 * Rebuilds an e_2 from a Parcel, reading an int under id 2 and a ParcelFileDescriptor under id 3
 * through ParcelFileDescriptor.CREATOR; newArray builds e_2 arrays of the requested size.
 */
package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ChannelFdCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new com.google.android.gms.wearable.internal.e_2[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // Ids that never appear keep these defaults, so the result can hold 0 and a null
        // descriptor.
        int value = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    // Ids other than 2 and 3 go to w with their header and set nothing.
                    SafeParcelReader.w(parcel, header);
                } else {
                    parcelFileDescriptor = SafeParcelReader.d(parcel, header, ParcelFileDescriptor.CREATOR);
                }
            } else {
                value = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new com.google.android.gms.wearable.internal.e_2(value, parcelFileDescriptor);
    }
}
