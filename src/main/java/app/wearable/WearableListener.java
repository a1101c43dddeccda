/*
 * Declares the listener events that WearableListenerStub decodes from incoming transactions, with
 * each method receiving the object read for one transaction code.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {
    void onConnectionEvent(ConnectionEvent connectionEvent);

    void onConnectionParams(com.google.android.gms.wearable.internal.o_2 connectionParams);

    void onDataChanged(DataHolder dataHolder);

    /**
     * Receives a whole List of DataEventParcelable at once, unlike the single-event methods.
     */
    void onDataEvents(List<DataEventParcelable> list);

    void onDataItemDeleted(DataEventParcelable dataEventParcelable);

    void onDataItemEvent(DataEventParcelable dataEventParcelable);

    void onEntityUpdate(AmsEntityUpdateParcelable amsEntityUpdateParcelable);

    void onMessageEvent(MessageEventParcelable messageEventParcelable);

    /**
     * callback is null when the incoming transaction carried no binder for it.
     */
    void onMessageEventWithCallback(MessageEventParcelable messageEventParcelable, RpcResponseCallbackProxy callback);

    void onNodeEvent(com.google.android.gms.wearable.internal.a_2 nodeEvent);
}
