// Stand-in for the AppDriver SDK's session logger (net.jalnedor.appdriver.sdk.compress.SessionLogger):
// sends each command to the AppDriver log server, GET /log?command=&package=&session=&event=&p.<key>=
// &tag=&message=. The server opens a session on "startSession" and answers its id, which the later
// commands carry until "stopSession".
package net.jalnedor.appdriver.sdk.compress;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionLogger {
    private static String session = "";

    private SessionLogger() {
    }

    public static synchronized void startSession() {
        String answer = send(request("startSession"));
        if (answer != null) {
            try {
                session = new JSONObject(answer).getString("session");
            } catch (JSONException e) {
                SdkUtil.logException("SessionLogger", "no session in " + answer, e);
            }
        }
    }

    public static synchronized void stopSession() {
        send(request("stopSession"));
        session = "";
    }

    public static synchronized void logEvent(String event) {
        send(request("logEvent").appendQueryParameter("event", event));
    }

    public static synchronized void logEvents(String event, Map params) {
        Uri.Builder request = request("logEvents").appendQueryParameter("event", event);
        if (params != null) {
            for (Object key : params.keySet()) {
                request.appendQueryParameter("p." + key, String.valueOf(params.get(key)));
            }
        }
        send(request);
    }

    public static synchronized void logError(String tag, String message, Throwable e) {
        send(request("logError").appendQueryParameter("tag", tag)
                .appendQueryParameter("message", e == null ? message : message + ": " + e));
    }

    private static Uri.Builder request(String command) {
        return Uri.parse(SdkUtil.SERVER + "log").buildUpon()
                .appendQueryParameter("command", command)
                .appendQueryParameter("package", ContextHolder.appContext.getPackageName())
                .appendQueryParameter("session", session);
    }

    private static String send(Uri.Builder request) {
        try {
            return SdkUtil.get(request.build().toString());
        } catch (IOException e) {
            SdkUtil.logException("SessionLogger", "not logged: " + request, e);
            return null;
        }
    }
}
