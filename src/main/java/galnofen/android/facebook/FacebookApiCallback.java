/*
 * Callback contract for Graph API requests started through Facebook.executeApi: one method
 * receives the response as a map, the other a FacebookApiException, and both carry the opaque
 * JSONObject supplied with the request so a caller can match each result to its request.
 */
package galnofen.android.facebook;

import java.util.Map;

import galnofen.android.core.callback.GalnofenCallback;

import org.json.JSONObject;

public interface FacebookApiCallback extends GalnofenCallback {
    /**
     *
     * Return JSONObject from feed callback. The fields of opaque passed to
     * Facebook.executeApi(...., opaque) will be forwarded here
     *
     * @param response
     * @param opaque The parameter passed to the initialization (feed)
     */
    public void onFacebookApiResponse(Map<String, Object> response, JSONObject opaque);

    /**
     *
     * Fail due to Ssl, Protocol, FileNotFound, UnknownHost, Exception,
     * url issues, invalid resource, invalid parameters.
     *
     * @param e
     * @param opaque The parameter passed to the initialization (feed)
     */
    public void onFacebookApiFail(FacebookApiException e, JSONObject opaque);
}
