/*
 * Declares the three outcomes an app can hear of for registration: a new registration id, an
 * unregistration, or a failure carried as GooglePushRegistrationException.
 */
package galnofen.android.pushnotification.google;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Application callback told how the app's registration with Google push went.
 */
public interface GooglePushNotificationCallback extends GalnofenCallback {
    public void onGooglePushRegister(String registrationId);

    public void onGooglePushUnregister(String registrationId);

    public void onGooglePushRegistrationFail(GooglePushRegistrationException e);
}
