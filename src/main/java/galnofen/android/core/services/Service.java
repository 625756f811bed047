/*
 * Single init hook that services implement for startup work.
 */
package galnofen.android.core.services;

public interface Service {
    public void init();
}
