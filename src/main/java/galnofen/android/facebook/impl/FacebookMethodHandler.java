/*
 * Routes JSON invoke commands to FacebookModule under the method name "facebook". All four entry
 * points (event, web, server and push) feed the same handleInvoke, which reads a "method" field
 * and dispatches to login, logout, showDialog or executeApi; unknown values are only logged at
 * debug level. JSON parameters are converted into the Bundle and List forms the module takes, and
 * showDialog and executeApi are posted to the UI thread of the current activity from
 * ActivityLifecycleHandler. Nothing is returned, and login, showDialog and executeApi are silently
 * dropped when there is no current activity.
 */
package galnofen.android.facebook.impl;

import android.os.Bundle;

import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.FacebookModule;
import galnofen.android.facebook.Facebook;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookMethodHandler implements MethodHandler {
    private static final Logger log = new Logger(FacebookMethodHandler.class);

    /**
     * Consulted on every invoke rather than caching an activity, so each command targets whichever
     * activity is current at that moment.
     */
    ActivityLifecycleHandler activityLifecycleHandler;
    private FacebookModule facebookModule;

    public FacebookMethodHandler(ActivityLifecycleHandler activityLifecycleHandler, FacebookModule module) {
        this.activityLifecycleHandler = activityLifecycleHandler;
        this.facebookModule = module;
    }

    @Override
    public String getMethod() {
        // The method name this handler reports through MethodHandler.
        return "facebook";
    }

    /**
     * Accepts permissions either as a JSON array or as a comma-separated string, so
     * "email,user_photos" becomes ["email","user_photos"]. Pieces are not trimmed, so "email,
     * user_photos" keeps " user_photos" with its space, and an empty string yields one empty
     * entry. A missing key or any other type gives an empty array.
     */
    private JSONArray extractPermissionArr(JSONObject params) {
        Object permissionParam = params.opt("permissions");
        JSONArray permissions = new JSONArray();
        if(permissionParam instanceof JSONArray) {
            permissions = (JSONArray) permissionParam;
        } else if(permissionParam instanceof String) {
            String[] permissionArr = ((String) permissionParam).split(",");
            permissions = new JSONArray(Arrays.asList(permissionArr));
        }
        return permissions;
    }

    private void handleInvoke(JSONObject invoke) {
        if(invoke != null) {

            // The null fallback makes a missing "method" skip all dispatch instead of matching an
            // empty name.
            String method = invoke.optString("method", null);
            if(method != null) {

                if("login".equals(method)) {

                    final JSONArray permissions = extractPermissionArr(invoke);
                    final String loginType = invoke.optString("loginType", null);

                    if(activityLifecycleHandler.getCurrentActivity() != null) {
                        // A missing loginType or an empty permission list always falls back to a
                        // plain read login, so {"loginType":"publish"} with no permissions still
                        // does a read login.
                        if(loginType == null || permissions.length() == 0) { //read permission login
                            facebookModule.loginForRead(activityLifecycleHandler.getCurrentActivity());
                        } else if("read".equals(loginType)) {
                            facebookModule.loginForRead(activityLifecycleHandler.getCurrentActivity(), toPermissionList(permissions));
                        } else if("publish".equals(loginType)) {
                            facebookModule.loginForPublish(activityLifecycleHandler.getCurrentActivity(), toPermissionList(permissions));
                        } else {
                            // An unrecognised loginType with permissions present does no login at
                            // all.
                            log.d("invalid login type :" + loginType);
                        }
                    }

                } else if("logout".equals(method)) {

                    facebookModule.logout();

                } else if("showDialog".equals(method)) {
                    // optString without a fallback returns "" for a missing key, so action is
                    // never null and an absent action is forwarded as an empty string.
                    final String action = invoke.optString("action");
                    final JSONObject paramsJson = invoke.optJSONObject("params");
                    final JSONObject cargo = invoke.optJSONObject("cargo");

                    if(action != null && activityLifecycleHandler.getCurrentActivity() != null) {
                        // The runnable calls getCurrentActivity() again when it runs, so it may
                        // use a different activity than the one that was checked here.
                        activityLifecycleHandler.getCurrentActivity().runOnUiThread(new Runnable(){
                            public void run() {
                                facebookModule.showDialog(activityLifecycleHandler.getCurrentActivity()
                                        , action, toBundle(paramsJson), cargo == null ? new JSONObject() : cargo);
                            }
                        });
                    }
                } else if("executeApi".equals(method)) {
                    // As with action, a missing graphPath becomes "", so the null check below does
                    // not reject it.
                    final String graphPath = invoke.optString("graphPath");
                    final JSONArray permissions = extractPermissionArr(invoke);
                    final JSONObject paramsJson = invoke.optJSONObject("params");
                    final JSONObject cargo = invoke.optJSONObject("cargo");
                    // Integer.MAX_VALUE marks a missing or non-numeric httpMethod, which skips the
                    // request entirely.
                    final int httpMethodNum = invoke.optInt("httpMethod", Integer.MAX_VALUE);

                    if(graphPath != null && httpMethodNum != Integer.MAX_VALUE && activityLifecycleHandler.getCurrentActivity() != null) {
                        activityLifecycleHandler.getCurrentActivity().runOnUiThread(new Runnable(){
                            public void run() {
                                try {
                                    // Converts an index to a constant by name: 1 gives
                                    // Facebook.HttpMethod.POST, whose name "POST" selects
                                    // com.facebook.HttpMethod.POST. An out-of-range value such as
                                    // 3 or -1 throws ArrayIndexOutOfBoundsException, which is
                                    // caught below and only logged.
                                    HttpMethod httpMethod = HttpMethod.valueOf(Facebook.HttpMethod.values()[httpMethodNum].name());
                                    facebookModule.executeApi(activityLifecycleHandler.getCurrentActivity(), graphPath, toBundle(paramsJson), toPermissionList(permissions), httpMethod,
                                            cargo == null ? new JSONObject() : cargo);
                                } catch (Exception e) {
                                    log.d(e);
                                }
                            }
                        });
                    }
                } else {
                    log.d("invalid method: " + method);
                }
            }
        }
    }

    /**
     * Stores every value as a string through optString, so 5 becomes "5" and a nested object
     * becomes its JSON text. A null input gives an empty Bundle, and an exception partway through
     * leaves the entries added so far.
     */
    private Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            if(json != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> it = json.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    bundle.putString(key, json.optString(key));
                }
            }
        } catch (Exception e) {
            //pass
        }
        return bundle;
    }

    /**
     * optString turns non-string entries into their text form, and a null array gives an empty
     * list.
     */
    private List<String> toPermissionList(JSONArray jsonArray) {
        ArrayList<String> permissions = new ArrayList<String>();
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                permissions.add(jsonArray.optString(i));
            }
        }
        return permissions;
    }

    @Override
    public void handleEventInvoke(String method, JSONObject params) {
        // The method name is ignored; the "method" field inside params decides what to do, the
        // same as for the other three entry points.
        handleInvoke(params);
    }

    @Override
    public void handleWebInvoke(JSONObject params, String source) {
        // The source argument is not used.
        handleInvoke(params);
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handlePushInvoke(JSONObject params) {
        handleInvoke(params);
    }
}
