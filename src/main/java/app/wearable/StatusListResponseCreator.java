/*
 * Rebuilds a StatusListResponse by reading parcel fields until position end. Field 2 is the status
 * code and field 3 is a list whose elements come from a_2.CREATOR.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.a_2;

import java.util.ArrayList;

public final class StatusListResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int statusCode = 0;
        // A raw ArrayList, passed to the List<a_2> constructor parameter through unchecked
        // conversion; it stays null when field 3 is absent.
        ArrayList list = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                statusCode = SafeParcelReader.s(parcel, header);
            } else if (fieldId != 3) {
                // Unrecognised ids go to w.
                SafeParcelReader.w(parcel, header);
            } else {
                list = SafeParcelReader.i(parcel, header, a_2.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new StatusListResponse(statusCode, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusListResponse[size];
    }
}
