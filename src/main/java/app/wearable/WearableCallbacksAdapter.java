/*
 * Default implementation of every WearableCallbacks handler listed here, each of which throws
 * UnsupportedOperationException. Subclasses override the handlers for the results they expect.
 * WearableCallbacksStub decodes incoming binder calls and invokes these methods, so any code whose
 * handler a subclass leaves alone ends in an exception. Handlers marked final cannot be overridden
 * and therefore always throw when dispatched: channel events, connection events, data event
 * payloads, received messages, node updates, sync events, IntString values, deprecated events and
 * result events.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.d_2;
import com.google.android.gms.wearable.internal.e_2;

public class WearableCallbacksAdapter extends WearableCallbacksStub {
    @Override
    public void onChannelInfo(ChannelInfoResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onChannelEvent(ChannelEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onConnectionEvent(ConnectionEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatusListResponse(StatusListResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onMessage(MessageEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataItem(DataItemEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onNodeEvent(d_2 event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onDataEventPayload(DataEventPayload payload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPeerEvent(e_2 event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onIntValue(IntValue value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataHolder(DataHolder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatus(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapabilityEvent(CapabilityEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onMessageReceived(MessageReceivedEvent messageReceivedEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onNodeInfoEvent(NodeInfoEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onNodeUpdate(NodeUpdateEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onSyncEvent(SyncEvent syncEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onNodeResponse(NodeResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapabilityResponse(CapabilityResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onIntString(IntStringParcelable intStringParcelable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onEventPayload(EventPayload payload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatusItemResponse(StatusItemResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFileDescriptorResponse(FileDescriptorResponse response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRpcEvent(RpcEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onTypedEvent(TypedEvent typedEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void onDeprecatedEvent(DeprecatedEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataItemResponse(DataItemEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onResultEvent(ResultEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAckEvent(AckEvent event) {
        throw new UnsupportedOperationException();
    }
}
