/*
 * Receives Facebook session events: successful login, cancelled login, session failure with its
 * exception, and logout.
 */
package galnofen.android.facebook;

import galnofen.android.core.callback.GalnofenCallback;

public interface FacebookSessionCallback extends GalnofenCallback {
    public void onFacebookLogin();

    public void onFacebookCancelLogin();

    public void onFacebookSessionFail(Exception e);

    public void onFacebookLogout();
}
