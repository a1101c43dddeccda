/*
 * Turns a Channel into a ChannelClient by a cast, so any other Channel implementation throws
 * ClassCastException.
 */
package app.wearable;

import wearableapi.Channel;
import wearableapi.ChannelClientApi;

public final class ChannelUtils extends ChannelClientApi {
    static ChannelClient asChannelClient(Channel channel) {
        com.google.android.gms.common.internal.j_2.j(channel, "channel must not be null");
        return (ChannelClient) channel;
    }
}
