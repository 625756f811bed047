/*
 * Single-method callback that is handed the Api to be retried.
 */
package galnofen.android.core.api;

public interface ApiRetryListener  {
    public void doRetry(Api api);
}
