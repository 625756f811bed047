/*
 * Returns the next feature name to try, or null once none remain.
 */
package galnofen.android.core.mediation;

public interface Selector {
    public String next();
}
