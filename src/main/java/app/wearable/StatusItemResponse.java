/*
 * Holds a status code and a StatusItem payload for parcel transport as fields 2 and 3.
 * StatusItemResponseCreator reads them back, and WearableCallbacksStub dispatches the result to
 * onStatusItemResponse for code 9.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class StatusItemResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StatusItemResponse> CREATOR = new StatusItemResponseCreator();

    public final int statusCode;

    public final StatusItem payload;

    public StatusItemResponse(int statusCode, StatusItem statusItem) {
        this.statusCode = statusCode;
        this.payload = statusItem;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.k(parcel, 2, this.statusCode);
        // flags is forwarded to o along with the nested payload.
        SafeParcelWriter.o(parcel, 3, this.payload, flags, false);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
