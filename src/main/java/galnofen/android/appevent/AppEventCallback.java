/*
 * Callback that receives an app event's name, its string parameters and an activity.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.core.callback.GalnofenCallback;

public interface AppEventCallback extends GalnofenCallback
{
  public void onEvent(String eventName, Map<String, String> params, Activity a);
}
