/*
 * Base for wearable API calls, binding each task to WearableApis.API and the caller's client, with
 * R as its result type.
 */
package app.wearable;

import apiresult.ApiResult;
import wearableapi.WearableApis;

abstract class WearableTask<R extends ApiResult> extends com.google.android.gms.common.api.internal.d_2<R, WearableClient> {
    public WearableTask(com.google.android.gms.common.api.c_2 googleApiClient) {
        super(WearableApis.API, googleApiClient);
    }
}
