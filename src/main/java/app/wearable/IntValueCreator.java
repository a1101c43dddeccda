/*
 * Rebuilds an IntValue from a parcel that carries a single int in field 2.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntValueCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int value = 0;
        // Reads fields until the position reaches end, and every id other than 2 is passed to w. A
        // repeated field 2 overwrites the earlier value, so the last one wins.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            if (SafeParcelReader.k(header) != 2) {
                SafeParcelReader.w(parcel, header);
            } else {
                value = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // A missing field 2 yields IntValue(0).
        return new IntValue(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntValue[size];
    }
}
