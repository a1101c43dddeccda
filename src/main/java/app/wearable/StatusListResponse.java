/*
 * Holds a status code and a list of a_2 items for parcel transport. writeToParcel sends them as
 * fields 2 and 3, StatusListResponseCreator reads them back, and WearableCallbacksStub delivers
 * the result to onStatusListResponse for code 23.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.a_2;

import java.util.List;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class StatusListResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StatusListResponse> CREATOR = new StatusListResponseCreator();

    public final int statusCode;

    public final List<a_2> items;

    public StatusListResponse(int statusCode, List<a_2> items) {
        this.statusCode = statusCode;
        // The list is stored as given. It is null when StatusListResponseCreator found no field 3.
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.k(parcel, 2, this.statusCode);
        SafeParcelWriter.t(parcel, 3, this.items, false);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
