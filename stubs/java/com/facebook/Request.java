// Stand-in for the Facebook SDK 3.x Graph request: plain. The stand-in's graph holds the session's
// user ("me", id made from the token) and its edges ("me/..."): GET gives the user's id, POST a new
// object id, DELETE success, each with the request's parameters echoed; any other path, or a
// session that is not open, gives the Graph API's error. The callback runs on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private static final AtomicInteger objects = new AtomicInteger();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing, where the SDK's executeAsync gives a RequestAsyncTask, and no network call
     * is made: the answer is built on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError(400, 2500, "OAuthException", "An active access token must be used"));
        }
        if (!graphPath.equals("me") && !graphPath.startsWith("me/")) {
            return new Response(null, new FacebookRequestError(400, 100, "GraphMethodException",
                    "Unsupported " + httpMethod + " request: " + graphPath));
        }
        try {
            JSONObject result = new JSONObject();
            for (String key : parameters.keySet()) {
                result.put(key, String.valueOf(parameters.get(key)));
            }
            String userId = String.valueOf(Math.abs(session.getAccessToken().hashCode()));
            if (httpMethod == HttpMethod.GET) {
                result.put("id", userId);
            } else if (httpMethod == HttpMethod.POST) {
                result.put("id", userId + "_" + objects.incrementAndGet());
            } else {
                result.put("success", true);
            }
            return new Response(new GraphObject(result), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(500, 1, "GraphMethodException", e.toString()));
        }
    }
}
