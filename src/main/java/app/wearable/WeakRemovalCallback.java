/*
 * Passes a Status result on through setResult in every case. Before that, when U() on result.O()
 * is false and the map and key are still reachable, it removes the key's entry and calls q() on
 * the removed value.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.Map;

final class WeakRemovalCallback<T> extends ResultCallback<Status> {
    /**
     * Weak references stop this callback from keeping the map or key alive, and if either has been
     * collected, nothing is removed.
     */
    private final WeakReference<Map<T, com.google.android.gms.wearable.internal.n_2<T>>> mapRef;
    private final WeakReference<T> keyRef;

    WeakRemovalCallback(Map<T, com.google.android.gms.wearable.internal.n_2<T>> map, T t,
            com.google.android.gms.common.api.internal.e_2<Status> resultHolder) {
        super(resultHolder);
        this.mapRef = new WeakReference<>(map);
        this.keyRef = new WeakReference<>(t);
    }

    @Override
    public final void onResult(Status result) {
        Map<T, com.google.android.gms.wearable.internal.n_2<T>> mapRef = this.mapRef.get();
        T key = keyRef.get();
        if (!result.O().U() && mapRef != null && key != null) {
            // Locking the map object only excludes other code that also synchronizes on this same
            // map.
            synchronized (mapRef) {
                com.google.android.gms.wearable.internal.n_2<T> object = mapRef.remove(key);
                if (object != null) {
                    object.q();
                }
            }
        }
        setResult(result);
    }
}
