package galnofen.android.dorlatro;

public final class BuildConfig {

    public static final boolean DEBUG = false;
}
