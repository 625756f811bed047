package galnofen.android.googleAnalytics;

/** Automatically generated class. Do not modify. */
public final class BuildConfig {
    /**
     * Whether the library is a debug build. If your own project has its own
     * BuildConfig, use your own if you need to know whether it's a debug build.
     */
    public static final boolean DEBUG = false;
}
