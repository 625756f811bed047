package galnofen.android.appevent;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.extensions.AppEventModule;
import galnofen.android.util.KeyValidation;
import galnofen.android.util.Logger;

/**
 * Static entry point for reporting events. Failures are logged, never thrown to the caller.
 */
public class AppEvents
{

  private final static Logger log = new Logger(AppEvents.class);

  public static void report(String event, Activity a )
  {
    log.d("report event: " + event);

    try
    {
      // The name is validated before the readiness check, so an invalid name fails even when
      // Galnofen is not ready. Any exception is logged at debug level and swallowed.
      String eventName = KeyValidation.validateReservedNamespace(event);

      if(!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
      }
      else
      {
        // An empty map is sent rather than null when no parameters are given.
        AppEventModule.getModule().report(eventName,new HashMap<String,String>(),a);
      }
    }
    catch (Exception e)
    {
      log.d(e);
    }
  }
  /**
   * @param event name of the event
   */
  public static void report(String event,Map<String,String> params, Activity a)
  {
    log.d("report event: " + event + "with params" + params);

    try
    {
      String eventName = KeyValidation.validateReservedNamespace(event);

      if(!Galnofen.isReady() || !(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()))
      {
        log.e("Application is not Authorized or Galnofen is not ready.");
      }
      else
      {
        AppEventModule.getModule().report(eventName,params,a);
      }
    }
    catch (Exception e)
    {
      log.d(e);
    }
  }

}
