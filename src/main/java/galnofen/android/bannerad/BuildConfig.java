package galnofen.android.bannerad;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
