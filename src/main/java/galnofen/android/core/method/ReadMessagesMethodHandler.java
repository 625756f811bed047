/*
 * Method handler named "readMessages" that starts the "readMessages" API call through the
 * services' API manager on any of the four invocation routes. The call is made with null
 * arguments, and the given parameters, method id and source are ignored. That API name matches the
 * one ReadMessagesApiHandler reports from getApiMethod.
 */
package galnofen.android.core.method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class ReadMessagesMethodHandler implements MethodHandler {
  private static final Logger log = new Logger(ReadMessagesMethodHandler.class);
  private GalnofenServices galnofenServices;

  public ReadMessagesMethodHandler(GalnofenServices galnofenServices) {
    this.galnofenServices = galnofenServices;
  }

  private void handleMethodInvoke(JSONObject methodParams) {
    try {
      // A failure to start the call surfaces as an ApiException that is logged at debug level and
      // not rethrown, so the invoking route gets no error.
      galnofenServices.getApiManager().execute("readMessages", null);
    } catch (ApiException e) {
      log.d(e);
    }
  }

  @Override
  public String getMethod() {
    return "readMessages";
  }

  @Override
  public void handleEventInvoke(String methodId, JSONObject jsonObject) {
    handleMethodInvoke(jsonObject);
  }

  @Override
  public void handlePushInvoke(JSONObject methodParams) {
    handleMethodInvoke(methodParams);
  }

  @Override
  public void handleServerInvoke(JSONObject methodParams) {
    handleMethodInvoke(methodParams);
  }

  @Override
  public void handleWebInvoke(JSONObject methodParams, String methodSource) {
    handleMethodInvoke(methodParams);
  }
}
