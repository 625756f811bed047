/*
 * Dispatches method invocations to handlers looked up by name in a MethodHandlerRegistry, with one
 * entry per route: event (routeEmi), web (routeHmi), push (routePmi) and server (routeSmi). The
 * Uri overloads accept only the "galnofen+hmi" or "galnofen+pmi" scheme with a host. They take the
 * host as the method name and turn the query string into a JSONObject of parameters. An unknown
 * method is ignored, and exceptions are logged rather than thrown.
 */
package galnofen.android.core.method;

import android.net.Uri;

import java.net.URLDecoder;

import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodRouter {
  private static final Logger logger = new Logger(MethodHandler.class);

  private static String getMethod(Uri uri) {
    return uri.getHost();
  }

  private static JSONObject getParams(Uri uri) {
    JSONObject jsonObject = new JSONObject();
    String queryString = uri.getQuery();
    if (queryString != null) {
      // Pairs are split on '&' and then on '=', and each part is URL-decoded as UTF-8. For "a=1&b"
      // the result is {"a":"1","b":""}, since "1" is not a JSON object and a missing value becomes
      // "". A value that decodes to {"x":2} is stored as a nested object. For "k=a=b" only "a" is
      // kept, because text after a second '=' is not read.
      String[] keyValues = queryString.split("&");
      for (String keyValuePair : keyValues) {
        String[] keyValue = keyValuePair.split("=");
        try {
          String key = URLDecoder.decode(keyValue[0], "UTF-8");
          String value = "";
          if (keyValue.length > 1) {
            value = URLDecoder.decode(keyValue[1], "UTF-8");
          }
          try {
            JSONObject valueObj = new JSONObject(value);
            jsonObject.put(key, valueObj);
          } catch (JSONException e) {
            jsonObject.put(key, value);
          }
        } catch (Exception e) {
          logger.d(e);
        }
      }
    }
    return jsonObject;
  }

  public static void routeEmi(String method, JSONObject params, MethodHandlerRegistry methodHandlerRegistry,
      String immId) {
    try {
      MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
      if (methodHandler != null) {
        // immId is handed to the handler as its method id argument; the registry lookup uses only
        // the method name.
        methodHandler.handleEventInvoke(immId, params);
      }
    } catch (Exception e) {
      logger.e(e);
    }
  }

  public static void routeHmi(String source, String method, JSONObject params,
      MethodHandlerRegistry methodHandlerRegistry) {
    try {
      MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
      if (methodHandler != null) {
        methodHandler.handleWebInvoke(params, source);
      }
    } catch (Exception e) {
      logger.e(e);
    }
  }

  /**
   * Returns true whenever the scheme is "galnofen+hmi" and a host is present, even if no handler
   * exists or routing fails. The scheme comparison is case-sensitive.
   */
  public static boolean routeHmi(String source, Uri uri, MethodHandlerRegistry methodHandlerRegistry) {
    boolean result = false;
    if (uri.getScheme() != null && uri.getHost() != null && uri.getScheme().equals("galnofen+hmi")) {
      result = true;
      try {
        routeHmi(source, getMethod(uri), getParams(uri), methodHandlerRegistry);
      } catch (Exception e) {
        logger.e(e);
      }
    }
    return result;
  }

  public static void routePmi(Uri uri, MethodHandlerRegistry methodHandlerRegistry) {
    // Unlike the hmi overload, nothing reports whether the Uri was accepted; a non-matching scheme
    // or missing host is simply ignored.
    if (uri.getScheme() != null && uri.getHost() != null && uri.getScheme().equals("galnofen+pmi")) {
      try {
        routePmi(getMethod(uri), getParams(uri), methodHandlerRegistry);
      } catch (Exception e) {
        logger.e(e);
      }
    }
  }

  public static void routePmi(String method, JSONObject params, MethodHandlerRegistry methodHandlerRegistry) {
    try {
      MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
      if (methodHandler != null) {
        methodHandler.handlePushInvoke(params);
      }
    } catch (Exception e) {
      logger.e(e);
    }
  }

  public static void routeSmi(String method, JSONObject params, MethodHandlerRegistry methodHandlerRegistry) {
    try {
      MethodHandler methodHandler = methodHandlerRegistry.getMethodHandler(method);
      if (methodHandler != null) {
        methodHandler.handleServerInvoke(params);
      }
    } catch (Exception e) {
      logger.e(e);
    }
  }
}
