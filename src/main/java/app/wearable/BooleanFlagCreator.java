/*
 * Rebuilds a BooleanFlag from a Parcel by reading entries until the position reaches end, taking
 * id 2 as version and id 3 as enabled, the ids BooleanFlag.writeToParcel uses.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanFlagCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new BooleanFlag[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // A missing id keeps its default, so a Parcel with no entries yields version 0 and enabled
        // false; a repeated id keeps the last value read.
        int version = 0;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    // Any other id is passed to w with its header instead of being stored.
                    SafeParcelReader.w(parcel, header);
                } else {
                    enabled = SafeParcelReader.l(parcel, header);
                }
            } else {
                version = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new BooleanFlag(version, enabled);
    }
}
