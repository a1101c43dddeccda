/*
 * Rebuilds an AmsEntityUpdateParcelable from a parcel written by its writeToParcel. It reads
 * fields by id until the parcel position reaches the end offset obtained from SafeParcelReader.x.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AmsEntityUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // These are the defaults when a field is absent: both ids stay 0 and value stays null.
        byte entityId = 0;
        String value = null;
        byte attributeId = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            // The ids match the writer: 2 is entityId, 3 is attributeId and 4 is value. Any other
            // id is passed to w instead of being stored.
            if (fieldId == 2) {
                entityId = SafeParcelReader.n(parcel, header);
            } else if (fieldId == 3) {
                attributeId = SafeParcelReader.n(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.w(parcel, header);
            } else {
                value = SafeParcelReader.e(parcel, header);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Arguments follow the constructor order entityId, attributeId, value, not the order in
        // which fields arrived.
        return new AmsEntityUpdateParcelable(entityId, attributeId, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AmsEntityUpdateParcelable[size];
    }
}
