/*
 * Callback contract for dialogs opened through Facebook.showDialog, with three separate outcomes:
 * a result Bundle, a cancel, or a failure with an Exception. Each one carries the opaque
 * JSONObject given to showDialog, so a caller can tell which dialog the event belongs to.
 */
package galnofen.android.facebook;

import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;

import org.json.JSONObject;

public interface FacebookDialogCallback extends GalnofenCallback {

    /**
     *
     * Return Bundle from feed callback. The fields of opaque passed to
     * Facebook.showDialog(...., opaque) will be forwarded here
     *
     * @param values
     * @param opaque The parameter passed to the initialization (feed)
     */
    public void onFacebookDialogResponse(Bundle values, JSONObject opaque);

    /**
     *
     * Canceled
     *
     * @param opaque The parameter passed to the initialization (feed)
     */
    public void onFacebookDialogCancel(JSONObject opaque);

    /**
     *
     * Fail due to Ssl, Protocol, FileNotFound, UnknownHost, Exception,
     * url issues, invalid resource, invalid parameters.
     *
     * @param e
     * @param opaque The parameter passed to the initialization (feed)
     */
    public void onFacebookDialogFail(Exception e, JSONObject opaque);
}
