/*
 * Rebuilds a d_2 from a parcel holding a status code in field 2 and a ParcelFileDescriptor in
 * field 3. It scans fields until the parcel position reaches end.
 */
package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.d_2;

public final class FileDescriptorResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // If a field is absent, the result keeps status 0 or a null descriptor.
        int statusCode = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                statusCode = SafeParcelReader.s(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.w(parcel, header);
            } else {
                // The descriptor is built by ParcelFileDescriptor.CREATOR, so field 3 must hold a
                // parcelled file descriptor.
                parcelFileDescriptor = SafeParcelReader.d(parcel, header, ParcelFileDescriptor.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Constructor arguments are the status code, then the descriptor.
        return new d_2(statusCode, parcelFileDescriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new d_2[size];
    }
}
