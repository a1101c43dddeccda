/*
 * Rebuilds a NodeResponse by scanning parcel fields up to end. Field 2 gives the status code,
 * field 3 gives the node built with a_2.CREATOR, and any other id is handed to w.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.a_2;

public final class NodeResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        // Status 0 and a null node are kept when their fields are missing.
        int statusCode = 0;
        a_2 node = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            if (fieldId == 2) {
                statusCode = SafeParcelReader.s(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.w(parcel, header);
            } else {
                node = SafeParcelReader.d(parcel, header, a_2.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        // WearableCallbacksStub passes NodeResponse.CREATOR, which is this class, when it handles
        // code 22.
        return new NodeResponse(statusCode, node);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NodeResponse[size];
    }
}
