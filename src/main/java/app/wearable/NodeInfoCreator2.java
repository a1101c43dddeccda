/*
 * Rebuilds an IntStringParcelable from a Parcel, taking id 2 as the int value and id 3, read with
 * e, as the text; other ids go to w with their header.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NodeInfoCreator2 implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new IntStringParcelable[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int value = 0;
        // The defaults give value 0 and null text for any id the Parcel omits.
        String text = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.w(parcel, header);
                } else {
                    text = SafeParcelReader.e(parcel, header);
                }
            } else {
                value = SafeParcelReader.s(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Arguments keep id order: the value from id 2, then the text from id 3.
        return new IntStringParcelable(value, text);
    }
}
