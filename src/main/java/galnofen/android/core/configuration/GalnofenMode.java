/*
 * Enumerates three modes: DEBUG, PRODUCTION and TEST.
 */
package galnofen.android.core.configuration;

public enum GalnofenMode {
    DEBUG, PRODUCTION, TEST
}
