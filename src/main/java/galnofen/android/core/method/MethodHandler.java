/*
 * Contract for a named method with one entry point per invocation route: push, web (with a
 * source), server and event (with an id).
 */
package galnofen.android.core.method;

import org.json.JSONObject;

public interface MethodHandler {
  public String getMethod();

  public void handlePushInvoke(JSONObject params);

  public void handleWebInvoke(JSONObject params, String source);

  public void handleServerInvoke(JSONObject params);

  public void handleEventInvoke(String method, JSONObject params);
}
