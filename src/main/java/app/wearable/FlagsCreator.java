/*
 * Rebuilds a FlagsData from a Parcel, mapping id 2 to version, id 3 to enabled and id 4 to active,
 * the same ids FlagsData.writeToParcel writes.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlagsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new FlagsData[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int version = 0;
        // Absent ids leave version at 0 and both flags false, and a repeated id keeps the last
        // value read.
        boolean enabled = false;
        boolean active = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.w(parcel, header);
                    } else {
                        active = SafeParcelReader.l(parcel, header);
                    }
                } else {
                    enabled = SafeParcelReader.l(parcel, header);
                }
            } else {
                version = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // The argument order version, enabled, active must match the FlagsData constructor,
        // because enabled and active are both booleans and a swap would still compile.
        return new FlagsData(version, enabled, active);
    }
}
