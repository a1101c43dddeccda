/*
 * Adapts a ChannelClientApi.ChannelCallback to the ChannelListener interface by forwarding each
 * channel event with its channel cast to ChannelClient through ChannelUtils.asChannelClient and
 * its int arguments unchanged. Equality and the hash code come from the wrapped callback, so two
 * forwarders around the same callback are equal and can stand in for each other as keys.
 */
package app.wearable;

import wearableapi.Channel;
import wearableapi.ChannelClientApi;
import wearableapi.ChannelListener;

public final class ListenerForwarder implements ChannelListener {
    private final ChannelClientApi.ChannelCallback listener;

    public ListenerForwarder(ChannelClientApi.ChannelCallback listener) {
        this.listener = listener;
    }

    @Override // wearableapi.ChannelListener
    public final void onChannelOpened(Channel channel, int closeReason, int errorCode) {
        // A channel that is not a ChannelClient makes the cast throw ClassCastException before the
        // callback runs.
        this.listener.onChannelOpened(ChannelUtils.asChannelClient(channel), closeReason, errorCode);
    }

    @Override // wearableapi.ChannelListener
    public final void onChannelClosed(Channel channel) {
        this.listener.onChannelClosed(ChannelUtils.asChannelClient(channel));
    }

    @Override // wearableapi.ChannelListener
    public final void onInputClosed(Channel channel, int closeReason, int errorCode) {
        this.listener.onInputClosed(ChannelUtils.asChannelClient(channel), closeReason, errorCode);
    }

    @Override // wearableapi.ChannelListener
    public final void onOutputClosed(Channel channel, int closeReason, int errorCode) {
        this.listener.onOutputClosed(ChannelUtils.asChannelClient(channel), closeReason, errorCode);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && ListenerForwarder.class == obj.getClass()) {
            return this.listener.equals(((ListenerForwarder) obj).listener);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The wrapped callback must be non-null, both here and in equals.
        return this.listener.hashCode();
    }
}
