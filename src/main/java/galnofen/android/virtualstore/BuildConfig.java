package galnofen.android.virtualstore;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
