/*
 * Wraps a task so that any unchecked exception or error it throws is logged under tag "g" and then
 * rethrown unchanged.
 */
package app.tracker;

import android.util.Log;

public class LoggingRunnable implements Runnable {
    /** 実行タスク */
    public final Runnable delegate;
    
    /**
     * コンストラクタ。
     * @param delegateArg 実行タスク
     */
    public LoggingRunnable(Runnable delegateArg) {
        delegate = delegateArg;
    }
    
    @Override
    public void run() {
        try {
            delegate.run();
        } catch (RuntimeException e) {
            Log.e("g", e.getLocalizedMessage(), e);
            // Rethrowing after logging leaves the failure visible to whatever runs this wrapper
            // instead of ending the run quietly.
            throw e;
        } catch (Error e) {
            Log.e("g", e.getLocalizedMessage(), e);
            throw e;
        }
    }
}
