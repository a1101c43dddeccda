/*
 * Wearable client that looks up a capability by name and returns it as a Task. getCapability
 * checks its inputs, wraps a CapabilityOperation bound to the shared CapabilityImpl and the client
 * from a(), and converts the pending result into a Task yielding the CapabilityInfo.
 */
package app.wearable;

import android.content.Context;

import common.PendingResultUtil;
import common.Preconditions;
import com.google.android.gms.tasks.Task;
import wearableapi.CapabilityApi;
import wearableapi.CapabilityClientBase;
import wearableapi.CapabilityInfo;

public final class CapabilityClient extends CapabilityClientBase {
    /**
     * One CapabilityImpl is kept per client and reused for every lookup.
     */
    private final CapabilityApi capabilityImpl = new CapabilityImpl();

    public CapabilityClient(Context context, com.google.android.gms.common.api.b_2.a_2 callback) {
        super(context, callback);
    }

    @Override
    public final Task<CapabilityInfo> getCapability(String capability, int type) {
        Preconditions.checkNotNull(capability, "capability must not be null");
        CapabilityApi capabilityClient = this.capabilityImpl;

        com.google.android.gms.common.api.c_2 client = a();

        boolean isArgs;

        // Only type 0 or 1 sets isArgs to true; any other type passes false to j_2.a.
        if (type == 0) {
            isArgs = true;
        } else if (type != 1) {
            isArgs = false;
        } else {
            isArgs = true;
        }
        com.google.android.gms.common.internal.j_2.a(isArgs);
        // The cast holds because capabilityImpl is always created as a CapabilityImpl.
        return PendingResultUtil.toTask(client.a(new CapabilityOperation((CapabilityImpl) capabilityClient, client, capability, type)), CapabilityApi.GetCapabilityResult::getCapability);
    }
}
