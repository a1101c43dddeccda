/*
 * Builds wearable service request Parcels for a binder held under the IWearableService descriptor.
 * Each method takes a Parcel from q(), writes the callbacks object through c_2.d and then its own
 * arguments in a fixed order, and hands the Parcel to j with that method's code: 59 for
 * sendMessage, 42 for getChannelInfo, 16 for addListener and 17 for removeListener.
 */
package app.wearable;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.wearable.c_2;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.internal.b_2;

public final class WearableServiceProxy extends com.google.android.gms.internal.wearable.a_2 {
    WearableServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void sendMessage(WearableCallbacks callbacks, String nodeId, String path, byte[] payload, MessageOptions options) {
        Parcel data = q();
        c_2.d(data, callbacks);
        // nodeId, path, payload and options are written in this order, and since a Parcel is read
        // sequentially, the receiving side must read them in the same order.
        data.writeString(nodeId);
        data.writeString(path);
        data.writeByteArray(payload);
        c_2.c(data, options);
        j(59, data);
    }

    public final void getChannelInfo(WearableCallbacks callbacks, String path, int flags) {
        Parcel data = q();
        c_2.d(data, callbacks);
        data.writeString(path);
        data.writeInt(flags);
        j(42, data);
    }

    public final void addListener(WearableCallbacks callbacks, b_2 request) {
        Parcel data = q();
        c_2.d(data, callbacks);
        c_2.c(data, request);
        j(16, data);
    }

    public final void removeListener(WearableCallbacks callbacks, com.google.android.gms.wearable.internal.h_2 request) {
        Parcel data = q();
        c_2.d(data, callbacks);
        c_2.c(data, request);
        j(17, data);
    }
}
