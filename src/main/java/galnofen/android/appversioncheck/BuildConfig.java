package galnofen.android.appversioncheck;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
