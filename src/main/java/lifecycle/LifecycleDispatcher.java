/*
 * Relays onStart, onStop and onDestroy to every registered observer. Observers are kept in a set
 * backed by a WeakHashMap, so being registered does not by itself keep an observer reachable.
 */
package lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import observer.LifecycleObserver;
import util.CollectionUtils;

public final class LifecycleDispatcher implements LifecycleOwner {

    public final Set<LifecycleObserver<?>> listeners =
            Collections.newSetFromMap(new WeakHashMap<LifecycleObserver<?>, Boolean>());

    @Override
    public void onStart() {
        // Each callback loops over the result of CollectionUtils.snapshot rather than the live
        // set, whose weak entries can disappear at any time.
        for (LifecycleObserver<?> listener : CollectionUtils
                .snapshot(listeners)) {
            listener.onStart();
        }

    }

    @Override
    public void onStop() {
        for (LifecycleObserver<?> listener : CollectionUtils
                .snapshot(listeners)) {
            listener.onStop();
        }

    }

    @Override
    public void onDestroy() {
        for (LifecycleObserver<?> listener : CollectionUtils
                .snapshot(listeners)) {
            listener.onDestroy();
        }

    }

}
