/*
 * Handles responses to the "smi" API call. It reads a method name and a params object from the
 * response and hands them, with the shared handler registry, to the method router. Failures are
 * ignored.
 */
package galnofen.android.appevent.impl;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class SmiApiHandler extends BaseApiHandler implements ApiHandler
{
  private GalnofenServices galnofenServices;

  public SmiApiHandler(GalnofenServices galnofenServices)
  {
    this.galnofenServices = galnofenServices;
  }

  @Override
  public String getApiMethod()
  {
    return "smi";
  }

  @Override
  public void handleFailure(Api api, ApiPayload payload)
  {
    // Do nothing.
  }

  @Override
  public void handleResponse(Api api, ApiPayload payload)
  {
    JSONObject responseData = payload.getApiParams().getParams();

    String smiMethod = JsonHelper.traverse(responseData, "method").asString();

    // pass this to method router.
    JSONObject smiParams = JsonHelper.traverse(responseData,"params").asJSONObject(new JSONObject());

    // A null, empty or all-whitespace method such as "  " ends handling without routing anything.
    if(smiMethod == null || smiMethod.trim().length() <= 0 || smiParams == null)
    {
      return;
    }
    else
    {
      MethodRouter.routeSmi(smiMethod, smiParams, galnofenServices.getMethodHandlerRegistry());
    }
  }
}
