/*
 * Runs one call on a WearableClient. o casts the client, takes its B() result as a
 * WearableServiceProxy and sends getChannelInfo with the stored path and flags, passing a
 * ResultCallbackAdapter that wraps this task as the callbacks. d builds a StringIntResult from a
 * Status alone, with null as the second value.
 */
package app.wearable;

import apiresult.ApiResult;

import com.google.android.gms.common.api.Status;

final class StringIntTask extends WearableTask {
    final int flags;
    final String path;

    StringIntTask(WearableApiImpl wearableApiImpl, com.google.android.gms.common.api.c_2 googleApiClient, String path, int flags) {
        super(googleApiClient);
        this.path = path;
        this.flags = flags;
    }

    @Override // com.google.android.gms.common.api.internal.d_2
    protected final void o(com.google.android.gms.common.api.a_2.b_2 client) {
        WearableClient wearableClient = (WearableClient) client;
        String path = this.path;
        int flags = this.flags;
        ((WearableServiceProxy) wearableClient.B()).getChannelInfo(new ResultCallbackAdapter(this), path, flags);
    }

    @Override // com.google.android.gms.common.api.internal.d_2
    protected final ApiResult d(Status status) {
        return new StringIntResult(status, null);
    }
}
