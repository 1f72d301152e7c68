package lifecycle;

/**
 * Receives the start, stop and destroy callbacks of a lifecycle.
 */
public interface LifecycleOwner {

    void onStart();

    void onStop();

    void onDestroy();
}
