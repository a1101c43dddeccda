/*
 * Rebuilds an o_2 from a Parcel by reading tagged entries until end: id 2 is an int, ids 3 to 8
 * and 13 are read with e, and ids 9 to 12 are read with n into bytes. Each id is stored in the
 * local named after it, and the locals go to the o_2 constructor in id order.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionParamsCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new com.google.android.gms.wearable.internal.o_2[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // Every local starts at 0 or null, which is what the result holds for any id the Parcel
        // lacks.
        int field2 = 0;
        byte field9 = 0;
        byte field10 = 0;
        byte field11 = 0;
        byte field12 = 0;
        String field3 = null;
        String field4 = null;
        String field5 = null;
        String field6 = null;
        String field7 = null;
        String field8 = null;
        String field13 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            // A repeated id overwrites the earlier value, so the last occurrence wins.
            switch (SafeParcelReader.k(header)) {
                case 2:
                    field2 = SafeParcelReader.s(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.e(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.e(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.e(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.e(parcel, header);
                    break;
                case 7:
                    field7 = SafeParcelReader.e(parcel, header);
                    break;
                case 8:
                    field8 = SafeParcelReader.e(parcel, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.n(parcel, header);
                    break;
                case 10:
                    field10 = SafeParcelReader.n(parcel, header);
                    break;
                case 11:
                    field11 = SafeParcelReader.n(parcel, header);
                    break;
                case 12:
                    field12 = SafeParcelReader.n(parcel, header);
                    break;
                // Id 13 is read with e like ids 3 to 8, yet it comes after the byte fields both
                // here and in the constructor call.
                case 13:
                    field13 = SafeParcelReader.e(parcel, header);
                    break;
                default:
                    // Unlisted ids, including 0 and 1, are passed to w with their header.
                    SafeParcelReader.w(parcel, header);
                    break;
            }
        }
        SafeParcelReader.j(parcel, end);
        return new com.google.android.gms.wearable.internal.o_2(field2, field3, field4, field5, field6, field7, field8,
                field9, field10, field11, field12, field13);
    }
}
