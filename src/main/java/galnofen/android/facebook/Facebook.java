/*
 * Static entry points that let the host app drive Facebook login, logout, Graph API calls and
 * dialogs through the shared FacebookModule instance. Every method uses the same guard: the call
 * is forwarded only when Galnofen reports ready and the application context is authorized, and
 * otherwise an error is logged and nothing happens. Any exception thrown while checking or
 * forwarding is caught and logged at debug level, so callers never see a thrown exception from
 * these methods. Except for isLoggedIn, nothing is returned, and executeApi and showDialog hand
 * the caller's opaque JSONObject on with the request.
 */
package galnofen.android.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.extensions.FacebookModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class Facebook {
    /**
     * One logger for all static methods: failed guard checks are logged as errors, while caught
     * exceptions are logged only at debug level.
     */
    private static Logger logger = new Logger(Facebook.class);

    /**
     * The HTTP method to use
     */
    public static enum HttpMethod {
        /**
         * Declaration order matters because FacebookMethodHandler picks a constant by index, so 0
         * is GET, 1 is POST and 2 is DELETE; reordering or inserting constants changes that
         * mapping.
         */
        GET, POST, DELETE
    }

    /**
     *
     * Executes Facebook API call. <pre>
     *
     * try {
     *     JSONObject cargo = new JSONObject();
     *     try {
     *         cargo.put("key", "value");
     *     } catch (Exception e) {
     *         // Only fail silently when json error.
     *     }
     *
     *     Bundle bundle = new Bundle();
     *     bundle.putString("name", "test");
     *
     *     List<String> permissions = new ArrayList<String>();
     *     permissions.add("user_photos");
     *     permissions.add("email");
     *
     *     Facebook.executeApi(mActivity,
     *                         "/me/feed",
     *                         bundle,
     *                         permissions,
     *                         HttpMethod.GET,
     *                         cargo);
     * } catch (Exception e) {
     *     // Treat all as Non-Fatal.
     * }
     * </pre>
     *
     * @param activity
     * @param graphPath endpoint path.
     * @param parameters parameters to be sent to the server
     * @param permissions list of publish permissions requested
     * @param httpMethod HTTP method (GET, POST, DELETE)
     * @param opaque JSONObject to pass cargos to callback.
     */
    public static void executeApi(Activity activity, String graphPath, final Bundle parameters, List<String> permissions,
            final HttpMethod httpMethod, JSONObject opaque) {
        // The readiness check sits inside the try as well, so a failure in Galnofen.getInstance()
        // or in the module is swallowed like any other.
        try {
            // Short-circuit order means getInstance() is only consulted after isReady() returns
            // true.
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Each branch maps this package's enum to the com.facebook enum of the same name.
                if (httpMethod == HttpMethod.GET) {
                    FacebookModule.getModule().executeApi(activity, graphPath, parameters, permissions,
                            com.facebook.HttpMethod.GET, opaque);
                } else if (httpMethod == HttpMethod.POST) {
                    FacebookModule.getModule().executeApi(activity, graphPath, parameters, permissions,
                            com.facebook.HttpMethod.POST, opaque);
                } else {
                    // Reached for DELETE and for any value that is neither GET nor POST, so a null
                    // httpMethod is also sent as DELETE.
                    FacebookModule.getModule().executeApi(activity, graphPath, parameters, permissions,
                            com.facebook.HttpMethod.DELETE, opaque);
                }
            } else {
               logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            // Logged and not rethrown, so the caller gets no sign that the request was never made.
            logger.d(e);
        }
    }

    /**
     *
     * @return Check if current session is opened and connected to Facebook.
     */
    public static boolean isLoggedIn() {
        // Stays false when the guard fails or an exception is thrown, so false can mean either
        // "not logged in" or "could not check".
        boolean returnValue = false;

        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // The answer comes entirely from the module; this class keeps no session state of
                // its own.
                returnValue = FacebookModule.getModule().isLoggedIn();
            } else {
                logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }

        return returnValue;
    }

    /**
     *
     * Facebook standard login for publish. If permissions is given,
     * then the publish permissions will be requested and permissions
     * should be list of permission strings.
     *
     * Note: You can login with read permissions if you have not have
     * a session and can login again with publish permissions and already
     * logged in with read permissions.
     *
     * @param activity
     */
    public static void loginForPublish(Activity activity, List<String> permissions) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // The permission list is handed over as given, with no check for null or empty.
                FacebookModule.getModule().loginForPublish(activity, permissions);
            } else {
                logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }
    }

    /**
     *
     * Facebook standard login for read without any publish permissions.
     * Recommended way to login to Facebook.
     *
     * Note: You can login with read permissions if you have not have
     * a session and can login again with publish permissions and already
     * logged in with read permissions.
     *
     * @param activity
     */
    public static void loginForRead(Activity activity) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Passes null as the permission list, unlike the overload below, which forwards
                // the caller's list.
                FacebookModule.getModule().loginForRead(activity, null);
            } else {
                logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }
    }

    /**
     *
     * Override read permissions requested from login screen. If permissions is given,
     * then the read permissions will be requested and permissions
     * should be list of permission strings.
     *
     * Note: You can login with read permissions if you have not have
     * a session and can login again with publish permissions and already
     * logged in with read permissions.
     *
     * @param activity
     * @param permissions  list of permission strings (fb permissions)
     */
    public static void loginForRead(Activity activity, List<String> permissions) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Same guard and error handling as the other methods; only the permission list
                // differs from the one-argument form.
                FacebookModule.getModule().loginForRead(activity, permissions);
            } else {
               logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }
    }

    /**
     *
     * Logout from Facebook
     */
    public static void logout() {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Logout is also blocked by the guard, so it does nothing while Galnofen is not
                // ready or the app is unauthorized.
                FacebookModule.getModule().logout();
            } else {
                logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }
    }

    /**
     *
     * Shows a Facebook dialog.
     *
     * @param activity
     * @param action
     *            Can be either of the following:<br/>
     *            "feed" for the Feed Dialog<br/>
     *            "apprequests" for the App Requests Dialog<br/>
     * @param parameters
     *            Bundle of parameters, keys depends on the type of dialog your're
     *            triggering. Note that you need to properly
     *            name the key for the parameters, for example for the Feed Dialog
     *            you might do: <br/>
     *            <br/>
     *            <i> <br/>
     *            Bundle parameters = new Bundle();<br/>
     *            parameters.putString("link", "http://www.example.com");<br/>
     *            parameters.putString("picture",<br/>
     *            "http://www.example.com/image.png");<br/>
     *            <br/>
     *            Facebook.showDialog(this, "feed", parameters, new JSONObject());<br/>
     *            </i>
     * @param opaque extra data to be sent back to Fb's callback
     */
    public static void showDialog(final Activity activity, final String action,
            final Bundle parameters, JSONObject opaque) {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Activity, action, parameters and opaque are passed through unchanged, with no
                // check of the action string here.
                FacebookModule.getModule().showDialog(activity, action, parameters, opaque);
            } else {
                logger.e("Application is not Authorized or Galnofen is not ready.");
            }
        } catch (Exception e) {
            logger.d(e);
        }
    }
}
