/*
 * Handles the "reportEvent" method by turning its JSON payload into an event name and string
 * parameters. It passes these, with the current activity, to the app event module. Event, push and
 * server invocations go straight to handleInvoke. Web invocations first run any registered
 * "dismiss" handler.
 */
package galnofen.android.appevent.impl;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.AppEventModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class ReportEventMethodHandler implements MethodHandler
{
  private final static Logger log = new Logger(ReportEventMethodHandler.class);
  private AppEventModule appEventModule;
  private GalnofenServices galnofenServices;

  public ReportEventMethodHandler(GalnofenServices galnofenServices, AppEventModule appEventModule) {
    this.galnofenServices = galnofenServices;
    this.appEventModule = appEventModule;
  }

  @Override
  public String getMethod()
  {
    return "reportEvent";
  }

  @Override
  public void handleEventInvoke(String method, JSONObject raw)
  {
    handleInvoke(raw);
  }

  /**
   * Does nothing unless raw is non-null and has an eventName key. The name is read with optString,
   * so a non-string value arrives in its string form.
   */
  public void handleInvoke(JSONObject raw)
  {
    if(raw != null && raw.has("eventName"))
    {
      Iterator<String> iterator = null;
      HashMap<String, String> parameters = null;
      // Without a params object, parameters stays null and is passed on as null. Each value goes
      // through optString, so non-string values arrive as their string form.
      if(raw.optJSONObject("params") != null){
        JSONObject param = raw.optJSONObject("params");
        iterator = param.keys();
        parameters = new HashMap<String, String>();
        while(iterator.hasNext()){
          String key = iterator.next();
          parameters.put(key , param.optString(key));
        };
      }
      // The activity is looked up at call time, so it is whichever activity the lifecycle handler
      // holds as current at that moment.
      Activity a = galnofenServices.getActivityLifecycleHandler().getCurrentActivity();
      appEventModule.report(raw.optString("eventName"), parameters, a);
    }
  }

  @Override
  public void handlePushInvoke(JSONObject raw)
  {
    handleInvoke(raw);
  }

  @Override
  public void handleServerInvoke(JSONObject raw)
  {
    handleInvoke(raw);
  }

  @Override
  public void handleWebInvoke(JSONObject raw, String method)
  {
    // The dismiss handler is found by name and may be absent. When it is present, it gets an empty
    // JSON object. When it is missing, the report still goes ahead.
    MethodHandler handler = galnofenServices.getMethodHandlerRegistry().getMethodHandler("dismiss");
    if (handler != null)
    {
      handler.handleWebInvoke(new JSONObject(), method);
    }
    handleInvoke(raw);
  }
}
