/*
 * Callback notified, with no arguments, when a new session starts.
 */
package galnofen.android.appevent.impl;

import galnofen.android.core.callback.GalnofenCallback;

public interface AppSessionCallback extends GalnofenCallback
{
  public void onNewSessionStart();
}
