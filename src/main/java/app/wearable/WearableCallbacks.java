/*
 * Declares the callback methods passed as the first argument of each WearableServiceProxy call.
 * Each method takes one decoded object, such as a CountResult, DataEnvelope, BooleanFlag,
 * FlagsData or IntStringParcelable from this package. StringIntTask supplies a
 * ResultCallbackAdapter in this role.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
    void onCount(CountResult p1);

    void onChannelInfo(ChannelInfoResponse p1);

    void onCapability(CapabilityResponse p1);

    void onStatusList(StatusListResponse p1);

    void onListener(ListenerRegistration p1);

    void onNodeList(NodeListResponse p1);

    void onNodeInfo(com.google.android.gms.wearable.internal.d_2 p1);

    void onServiceResponse(ServiceResponse p1);

    void onChannelFd(com.google.android.gms.wearable.internal.e_2 p1);

    void onChannelEvent(ChannelEventParcelable p1);

    void onDataHolder(DataHolder p1);

    void onResult(Status p1);

    void onAsset(AssetResponse p1);

    void onTypedData(TypedDataResponse p1);

    void onMessage(MessageResponse p1);

    void onChannelOpened(ChannelOpenedEvent p1);

    void onDataItem(DataItemResponse p1);

    void onDataEvents(DataEventBuffer p1);

    void onNode(NodeResponse p1);

    void onFd(FdResponse p1);

    void onIntString(IntStringParcelable p1);

    void onChannelChange(ChannelEvent p1);

    void onStatusItem(StatusItemResponse p1);

    void onDataEnvelope(DataEnvelope p1);

    void onFlags(FlagsResponse p1);

    void onPeerInfo(PeerInfoParcelable p1);

    void onBooleanFlag(BooleanFlag p1);

    /**
     * This takes the same NodeListResponse type as onNodeList, so an implementation can tell the
     * two apart only by which method is called.
     */
    void onNodeListUpdate(NodeListResponse p1);

    void onFlagsData(FlagsData p1);

    void onCapabilityInfo(CapabilityInfoResponse p1);
}
