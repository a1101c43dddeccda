/*
 * Proxy for the remote callback interface named in the constructor; it sends a success flag and a
 * byte payload over the binder.
 */
package app.wearable;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.c_2;

public final class RpcResponseCallbackProxy extends com.google.android.gms.internal.wearable.a_2 {
    RpcResponseCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.wearable.internal.IRpcResponseCallback");
    }

    /**
     * The flag is written before the byte array, so the receiver must read them in that order.
     * writeByteArray writes a null array as length -1, and call code 1 is passed to k.
     */
    public final void sendResponse(boolean success, byte[] data) throws RemoteException {
        Parcel parcel = q();
        c_2.a(parcel, success);
        parcel.writeByteArray(data);
        k(1, parcel);
    }
}
