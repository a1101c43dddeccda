/*
 * Receives calls for the callback interface named in the constructor and turns each into a call on
 * a WearableCallbacks handler. j switches on the call code, builds the matching argument from the
 * request parcel through that type's CREATOR, calls the handler, then writes a no-exception reply.
 * Codes without a case make j return false; codes 1, 21, 24, 25, 31, 32 and 33 have none.
 */
package app.wearable;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.b_2;
import com.google.android.gms.internal.wearable.c_2;
import com.google.android.gms.wearable.internal.d_2;
import com.google.android.gms.wearable.internal.e_2;

public abstract class WearableCallbacksStub extends b_2 implements WearableCallbacks {
    public WearableCallbacksStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    @Override
    protected final boolean j(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 2:
                // Each case passes the argument type's CREATOR to c_2.b with the request parcel,
                // so the CREATOR must match what the sender wrote for that code.
                onChannelEvent(c_2.b(parcel, ChannelEvent.CREATOR));
                break;
            case 3:
                onFileDescriptorResponse(c_2.b(parcel, FileDescriptorResponse.CREATOR));
                break;
            case 4:
                onAckEvent(c_2.b(parcel, AckEvent.CREATOR));
                break;
            case 5:
                onDataHolder(c_2.b(parcel, DataHolder.CREATOR));
                break;
            case 6:
                onCapabilityEvent(c_2.b(parcel, CapabilityEvent.CREATOR));
                break;
            case 7:
                onNodeInfoEvent(c_2.b(parcel, NodeInfoEvent.CREATOR));
                break;
            case 8:
                onCapabilityResponse(c_2.b(parcel, CapabilityResponse.CREATOR));
                break;
            // Codes 15 and 16 both decode a DataItemEvent but reach different handlers.
            case 9:
                onStatusItemResponse(c_2.b(parcel, StatusItemResponse.CREATOR));
                break;
            case 10:
                onAssetEvent(c_2.b(parcel, AssetEvent.CREATOR));
                break;
            case 11:
                onStatus(c_2.b(parcel, Status.CREATOR));
                break;
            case 12:
                onSyncEvent(c_2.b(parcel, SyncEvent.CREATOR));
                break;
            case 13:
                onMessageReceived(c_2.b(parcel, MessageReceivedEvent.CREATOR));
                break;
            case 14:
                onTypedEvent(c_2.b(parcel, TypedEvent.CREATOR));
                break;
            case 15:
                onDataItemResponse(c_2.b(parcel, DataItemEvent.CREATOR));
                break;
            case 16:
                onDataItem(c_2.b(parcel, DataItemEvent.CREATOR));
                break;
            case 17:
                onNodeEvent(c_2.b(parcel, d_2.CREATOR));
                break;
            case 18:
                onPeerEvent(c_2.b(parcel, e_2.CREATOR));
                break;
            case 19:
                onEventPayload(c_2.b(parcel, EventPayload.CREATOR));
                break;
            case 20:
                onMessage(c_2.b(parcel, MessageEvent.CREATOR));
                break;
            case 22:
                onNodeResponse(c_2.b(parcel, NodeResponse.CREATOR));
                break;
            case 23:
                onStatusListResponse(c_2.b(parcel, StatusListResponse.CREATOR));
                break;
            case 26:
                onIntValue(c_2.b(parcel, IntValue.CREATOR));
                break;
            case 27:
                onChannelInfo(c_2.b(parcel, ChannelInfoResponse.CREATOR));
                break;
            case 28:
                onDeprecatedEvent(c_2.b(parcel, DeprecatedEvent.CREATOR));
                break;
            case 29:
                onConnectionEvent(c_2.b(parcel, ConnectionEvent.CREATOR));
                break;
            case 30:
                onResultEvent(c_2.b(parcel, ResultEvent.CREATOR));
                break;
            case 34:
                onNodeUpdate(c_2.b(parcel, NodeUpdateEvent.CREATOR));
                break;
            case 35:
                onDataEventPayload(c_2.b(parcel, DataEventPayload.CREATOR));
                break;
            case 36:
                onIntString(c_2.b(parcel, IntStringParcelable.CREATOR));
                break;
            case 37:
                onRpcEvent(c_2.b(parcel, RpcEvent.CREATOR));
                break;
            // Unknown codes return false without writing a reply.
            default:
                return false;
        }
        // Runs only after a handler returns normally. If a handler throws, as the
        // WearableCallbacksAdapter defaults do, this line is skipped and the exception propagates
        // out of j.
        reply.writeNoException();
        return true;
    }
}
