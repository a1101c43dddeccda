/*
 * Rebuilds an a_2 from a parcel carrying a name string in field 2 and a list of StatusItem entries
 * in field 3.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.a_2;

import java.util.ArrayList;

public final class NodeInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        String name = null;
        // Stays null, not empty, when field 3 is missing, so a_2 receives null.
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                name = SafeParcelReader.e(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.w(parcel, header);
            } else {
                // Each list element is created through StatusItem.CREATOR.
                arrayList = SafeParcelReader.i(parcel, header, StatusItem.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new a_2(name, arrayList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new a_2[size];
    }
}
