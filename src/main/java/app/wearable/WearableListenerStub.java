/*
 * Decodes incoming listener transactions for the IWearableListener descriptor and calls the
 * matching abstract WearableListener method, so subclasses supply only the event handling. Each
 * handled code reads its argument from data with the target type's CREATOR, calls one method and
 * returns true. Codes 10 to 12 and any unlisted code return false without reading anything, and
 * nothing is ever written to reply.
 */
package app.wearable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.b_2;
import com.google.android.gms.internal.wearable.c_2;

import java.util.ArrayList;

public abstract class WearableListenerStub extends b_2 implements WearableListener {
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    // Dispatches an incoming listener transaction by its code.
    @Override // com.google.android.gms.internal.wearable.b_2
    protected final boolean j(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                DataHolder dataHolder = c_2.b(data, DataHolder.CREATOR);
                onDataChanged(dataHolder);
                return true;
            case 2:
                MessageEventParcelable messageEventParcelable = c_2.b(data, MessageEventParcelable.CREATOR);
                onMessageEvent(messageEventParcelable);
                return true;
            case 3:
                DataEventParcelable dataEventParcelable = c_2.b(data, DataEventParcelable.CREATOR);
                onDataItemEvent(dataEventParcelable);
                return true;
            case 4:
                // Codes 3 and 4 read the same type and differ only in whether onDataItemEvent or
                // onDataItemDeleted is called.
                DataEventParcelable dataEventParcelable2 = c_2.b(data, DataEventParcelable.CREATOR);
                onDataItemDeleted(dataEventParcelable2);
                return true;
            case 5:
                // Code 5 reads a typed list rather than a single object, and the ArrayList goes
                // straight to onDataEvents.
                ArrayList<DataEventParcelable> dataEvents = data.createTypedArrayList(DataEventParcelable.CREATOR);
                onDataEvents(dataEvents);
                return true;
            case 6:
                com.google.android.gms.wearable.internal.o_2 connectionParams =
                        c_2.b(data, com.google.android.gms.wearable.internal.o_2.CREATOR);
                onConnectionParams(connectionParams);
                return true;
            case 7:
                ConnectionEvent connectionEvent = c_2.b(data, ConnectionEvent.CREATOR);
                onConnectionEvent(connectionEvent);
                return true;
            case 8:
                com.google.android.gms.wearable.internal.a_2 nodeEvent =
                        c_2.b(data, com.google.android.gms.wearable.internal.a_2.CREATOR);
                onNodeEvent(nodeEvent);
                return true;
            case 9:
                AmsEntityUpdateParcelable amsEntityUpdateParcelable = c_2.b(data, AmsEntityUpdateParcelable.CREATOR);
                onEntityUpdate(amsEntityUpdateParcelable);
                return true;
            // Codes 10 to 12 fall through to default and are reported as not handled by returning
            // false.
            case 10:
            case 11:
            case 12:
            default:
                return false;
            case 13:
                MessageEventParcelable messageEventParcelable2 = c_2.b(data, MessageEventParcelable.CREATOR);
                RpcResponseCallbackProxy rpcResponseCallbackProxy = null;
                // The message event is read before the binder, because a Parcel is read in the
                // order it was written.
                IBinder binder = data.readStrongBinder();
                // A null binder leaves the callback null, and onMessageEventWithCallback still
                // runs.
                if (binder != null) {
                    // queryLocalInterface returns a same-process object when one is registered
                    // under this descriptor, and such an object is reused if it is an
                    // RpcResponseCallbackProxy; otherwise the raw binder is wrapped in a new
                    // proxy.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    rpcResponseCallbackProxy = localInterface instanceof RpcResponseCallbackProxy ? (RpcResponseCallbackProxy) localInterface : new RpcResponseCallbackProxy(binder);
                }
                onMessageEventWithCallback(messageEventParcelable2, rpcResponseCallbackProxy);
                return true;
        }
    }
}
