/*
 * Rebuilds a StringLongParcelable from a parcel holding key (field 2), value (field 3) and
 * timestamp (field 4), the ids its writeToParcel uses.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringLongCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // Missing fields leave timestamp at 0 and both strings null.
        long timestamp = 0;
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                key = SafeParcelReader.e(parcel, header);
            } else if (fieldId == 3) {
                value = SafeParcelReader.e(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.w(parcel, header);
            } else {
                timestamp = SafeParcelReader.t(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Arguments follow the constructor order key, value, timestamp.
        return new StringLongParcelable(key, value, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringLongParcelable[size];
    }
}
