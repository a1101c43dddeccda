/*
 * Carries a status code and an a_2 node across a parcel as fields 2 and 3. NodeResponseCreator
 * reads them back through CREATOR, and WearableCallbacksStub hands the result to onNodeResponse
 * for code 22.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.a_2;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class NodeResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<NodeResponse> CREATOR = new NodeResponseCreator();

    public final int statusCode;

    public final a_2 node;

    public NodeResponse(int statusCode, a_2 node) {
        this.statusCode = statusCode;
        this.node = node;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.k(parcel, 2, this.statusCode);
        // flags is forwarded to o together with the nested node.
        SafeParcelWriter.o(parcel, 3, this.node, flags, false);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
