package observer;

/**
 * Listener that LifecycleDispatcher notifies of start, stop and destroy.
 *
 * @param <T> the kind of object the observer serves
 */
public interface LifecycleObserver<T> {

    void onStart();

    void onStop();

    void onDestroy();
}
