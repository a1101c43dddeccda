/*
 * Rebuilds a StatusItemResponse by looping over parcel fields until the position reaches end. The
 * status code comes from field 2 and the payload from field 3.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusItemResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int statusCode = 0;
        // Stays null if field 3 never appears; likewise, statusCode stays 0 without field 2.
        StatusItem statusItem = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                statusCode = SafeParcelReader.s(parcel, header);
            } else if (fieldId != 3) {
                // Ids other than 2 and 3 are passed to w rather than stored.
                SafeParcelReader.w(parcel, header);
            } else {
                // The payload is built by StatusItem.CREATOR.
                statusItem = SafeParcelReader.d(parcel, header, StatusItem.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        return new StatusItemResponse(statusCode, statusItem);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusItemResponse[size];
    }
}
