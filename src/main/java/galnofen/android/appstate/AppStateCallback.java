/*
 * Callback for per-owner app state outcomes: backup or restore completion, failure with an
 * AppStateException, and conflicts that carry an AppStateConflict.
 */
package galnofen.android.appstate;

import galnofen.android.core.callback.GalnofenCallback;

public interface AppStateCallback extends GalnofenCallback
{
  public void onAppStateBackupComplete(String owner);

  public void onAppStateBackupFail(String owner, AppStateException e);

  public void onAppStateConflict(String owner, AppStateConflict conflict);

  public void onAppStateRestoreComplete(String owner);

  public void onAppStateRestoreFail(String owner, AppStateException e);
}
