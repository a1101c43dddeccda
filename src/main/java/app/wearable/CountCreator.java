/*
 * Rebuilds a CountResult from a Parcel, taking the int under id 2 as count and handing every other
 * id to w.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CountCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new CountResult[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // With no id 2 entry the count stays 0, and with several entries the last one read wins.
        int count = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            if (SafeParcelReader.k(header) != 2) {
                SafeParcelReader.w(parcel, header);
            } else {
                count = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new CountResult(count);
    }
}
