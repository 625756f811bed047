/*
 * Registers the app for push messages with the envars sender ids, keeps the resulting registration
 * id in the store, and sends push tokens to the backend through two API handlers, one to set the
 * token and one to unset it. Loading or updating envars calls register, which does nothing while a
 * registration id is stored; onRegister, onUnregister, onRegisterError and onUnRecoverableError
 * take the outcomes. A push opened from a notification reaches onCreate as an identifier extra,
 * and its pending intent's extras go to handlePmi for link and message routing. Each token is
 * saved in the store under its handler's API method name before start, and only a successful
 * response removes it.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Store;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.GooglePushRegistrationException;
import galnofen.android.pushnotification.google.Service;
import galnofen.android.pushnotification.impl.google.Utility;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that ties push registration, token upload and delivery of opened pushes to activity and
 * envars lifecycle callbacks.
 */
@Plugin(preload = true, version = "1.0")
@SuppressWarnings({"UnusedDeclaration"})
public class GooglepushPlugin extends BaseSystemPlugin implements ActivityLifecycleCallback, EnvarsLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin,
        SystemPlugin {

    private static final Logger log = new Logger(GooglepushPlugin.class);

    // Both handlers are created in init; each sends the token stored under its own method name,
    // with "pushToken" as the request parameter name.
    private GenericGCMRegistrationApiHandlers setPushTokenApiHandler, unsetPushTokenApiHandler;
    private final AtomicReference<ArrayList<JSONObject>> pushMessageBuffer = new AtomicReference<ArrayList<JSONObject>>(new ArrayList<JSONObject>());

    // True between onCreate or onStart and the next onStop or onDestroy; atomic so that readers on
    // other threads see the latest value.
    AtomicBoolean canHandle = new AtomicBoolean();

    // delay before the next registration retry, grows up to 30
    private AtomicInteger retryBackoff = new AtomicInteger(3);

    // Reports canHandle, so a caller outside an activity can tell whether an activity is currently
    // started or created.
    public Boolean canHandlePmiFromReceiever () {
        return canHandle.get();
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        // No default envars, so senderIds must come from the loaded envars.
        return null;
    }

    @SuppressWarnings({ "ConstantConditions" })
    public String getRegistrationId() {
        // Returns the id saved by onRegister under this plugin's store context, or null before
        // registration and after onUnregister.
        return getGalnofenServices().getStore().get("registrationId", this);
    }

    // Builds the list from envars "senderIds"; a missing array gives an empty list, which register
    // rejects with IllegalArgumentException.
    public ArrayList<String> getSenderIds() throws JSONException {
        final JSONArray senderids = getEnvars().optJSONArray("senderIds");
        final ArrayList<String> result = new ArrayList<String>();
        if (senderids != null) {
            for (int i = 0; i < senderids.length(); i++) {
                try {
                    result.add(senderids.getString(i));
                } catch (final JSONException e) {
                    // An entry that cannot be read as a string is logged and skipped, so the list
                    // can be shorter than the array.
                    log.e(e);
                }
            }
        }
        return result;
    }

    // Routes galnofen.notification.link, when present, to the method handlers; a failure there is
    // only logged. The rest of the payload is then sent to the message handlers.
    public void handlePmi(JSONObject json) {
        // check for galnofen.notification
        final String payloadLink = JsonHelper.traverse(json, "galnofen", "notification", "link").asString(null);
        if (payloadLink != null) {
            try {
                Uri packetReferrerUri = Uri.parse(payloadLink);
                if (packetReferrerUri != null) {
                    MethodRouter.routePmi(packetReferrerUri, getGalnofenServices().getMethodHandlerRegistry());
                }
            } catch (Throwable e) {
                log.e(e);
            }
        }
        try {
            // Removing the "galnofen" block modifies the caller's object, and the message handlers
            // never see it. It must run after the link is read.
            json.remove("galnofen");
            final JSONObject payload = new JSONObject();
            // Message handlers receive {"ty":"p","body":<payload without galnofen>}.
            payload.put("ty", "p");
            payload.put("body", json);
            // For example {"galnofen":{"notification":{"link":"x"}},"a":1} is routed as
            // {"ty":"p","body":{"a":1}}.
            MessageRouter.routeMessage(payload, getGalnofenServices().getMessageHandlerRegistry());
        } catch (final JSONException e) {
            log.e(e);
        }
    }

    @Override
    public void init() {
        // The third argument is the parameter name used in the request body, not a store key; each
        // handler's token is stored under its API method name.
        setPushTokenApiHandler = new GenericGCMRegistrationApiHandlers("setPushToken", getGalnofenServices().getStore(), "pushToken", this);
        unsetPushTokenApiHandler = new GenericGCMRegistrationApiHandlers("unsetPushToken", getGalnofenServices().getStore(), "pushToken", this);
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(setPushTokenApiHandler);
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(unsetPushTokenApiHandler);
        // start sends any token still stored from an earlier failed or unfinished send; with
        // nothing stored it sends nothing.
        setPushTokenApiHandler.start(getGalnofenServices().getApiManager());
        unsetPushTokenApiHandler.start(getGalnofenServices().getApiManager());

        // Checks the device and the app manifest for push support before any registration runs.
        Utility.checkDevice(getGalnofenContext().getContext());
        Utility.checkManifest(getGalnofenContext().getContext());
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Only a fresh creation looks for a push; an activity restored from saved state does not
        // handle the same push again.
        if (savedInstanceState == null) {
            Intent intent = activity.getIntent();
            try {
                String identifier = intent.getStringExtra("galnofen+push");
                if (identifier != null) {
                    Intent pushIntent = Service.pendingPushIntents.get(identifier);
                    // The entry is removed from the shared map, so each identifier is handled
                    // once.
                    Service.pendingPushIntents.remove(identifier);
                    if (pushIntent != null && pushIntent.getExtras() != null) {
                        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears all of the app's notifications, not only the one that was opened.
                        nm.cancelAll();
                        // Dropping the extra keeps a later read of the same intent from handling
                        // the push again.
                        intent.removeExtra("galnofen+push");

                        // The pending intent's extras are turned into JSON and routed like any
                        // other push payload.
                        handlePmi(JsonHelper.fromBundle(pushIntent.getExtras()));
                    }
                }
            } catch (Throwable t) {
                // Any failure is only logged, and canHandle is still set below.
                log.e("error", t);
            }
        }
        // canHandle is set on every creation, even when no push was found.
        canHandle.set(true);
        super.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onDestroy(Activity activity) {
        canHandle.set(false);
        super.onDestroy(activity);
    }

    @Override
    public void onEnvarsLoaded() {
        onEnvarsUpdate();
    }

    @Override
    public void onEnvarsUpdate() {
        try {
            // Each envars update tries registration again; register skips it when an id is already
            // stored.
            register(getGalnofenContext().getContext(), getSenderIds());
        } catch (Throwable throwable) {
            // Failures here, such as having no sender ids, are logged at debug level only and
            // start no retry.
            log.d("Cannot Register GCM:" + throwable);
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    public void onRegister(final String registrationId) {
        // The id is kept under "registrationId", which makes later register calls skip
        // registration.
        getGalnofenServices().getStore().save("registrationId", registrationId, this);
        // Saving under "setPushToken" before start lets the token be sent again by a later start
        // if this send fails; handleResponse removes it on success.
        getGalnofenServices().getStore().save(setPushTokenApiHandler.getApiMethod(), registrationId, this, true);
        setPushTokenApiHandler.start(getGalnofenServices().getApiManager());
        ((GooglePushNotificationCallback) getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class)).onGooglePushRegister(registrationId);
    }

    public void onRegisterError(final String errorId) {
        // Retries registration; if register throws, onRegisterError runs again and schedules the
        // next retry with a longer delay.
        final Runnable retry = new Runnable() {
            public void run() {
                try {
                    register(getGalnofenContext().getContext(), getSenderIds());
                } catch (final Exception e) {
                    log.e(e);
                    onRegisterError("Retry Error " + e.toString());
                }
            }
        };
        int delay = retryBackoff.get();
        // Delays run 3, 6, 9 and so on up to 30, after which every retry uses 30.
        retryBackoff.set(Math.min(delay + 3, 30));
        getGalnofenServices().getTaskScheduler().schedule(retry, delay, true);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    public void onStart(Activity activity) {
        canHandle.set(true);
        super.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        canHandle.set(false);
        super.onStop(activity);
    }

    public void onUnRecoverableError(final String errorId) {
        ((GooglePushNotificationCallback) getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class)).onGooglePushRegistrationFail(new GooglePushRegistrationException(errorId));
    }

    public void onUnregister(final String registrationId) {
        // Removing the stored id lets the next register call register again.
        getGalnofenServices().getStore().remove("registrationId", this);
        // Register for failure/retry
        getGalnofenServices().getStore().save(unsetPushTokenApiHandler.getApiMethod(), registrationId, this, true);
        // Sends the old token to the unset endpoint; like set, it stays stored until a successful
        // response.
        unsetPushTokenApiHandler.start(getGalnofenServices().getApiManager());
        ((GooglePushNotificationCallback) getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class)).onGooglePushUnregister(registrationId);
    }

    public void register(Context context, ArrayList<String> senderIds) throws GalnofenException {
        // A stored registration id ends the call with nothing sent.
        if (getGalnofenServices().getStore().get("registrationId", this) != null) {
            log.v("Push User already registered");
        } else {
            if (senderIds == null || senderIds.size() == 0) {
                throw new IllegalArgumentException("No senderIds");
            }
            // Joins the ids with commas, for example ["a","b","c"] becomes "a,b,c".
            final StringBuilder sBuilder = new StringBuilder(senderIds.get(0));
            for (int i = 1; i < senderIds.size(); i++) {
                sBuilder.append(',').append(senderIds.get(i));
            }
            String senders = sBuilder.toString();
            log.d("Registering app " + context.getPackageName() + " of senders " + senders);
            Service.register(context, senders);
        }
    }

    // Sends the token stored under its API method name and deletes it only after a success, so a
    // failed send is repeated by the next start.
    class GenericGCMRegistrationApiHandlers extends BaseApiHandler {

        private final String method, key;
        private final Store store;
        private final Object storeContext;
        /**
         * This field hides the outer plugin's retryBackoff; it is the cap for nextAttempt, and
         * retryBackoffProgression is the step.
         */
        private int retryBackoff = 30;
        private int retryBackoffProgression = 1;

        GenericGCMRegistrationApiHandlers(final String apiMethod, final Store store, final String storeKey, final Object storeContext) {
            super();
            this.method = apiMethod;
            this.store = store;
            this.key = storeKey;
            this.storeContext = storeContext;
        }

        @Override
        public String getApiMethod() {
            return method;
        }

        @Override
        public void handleFailure(final Api api, final ApiPayload payload) {
            // A failure only logs; the token stays in the store for the next start.
            log.d("%s api fail %s", getApiMethod(), api.getApiResponse());
        }

        @Override
        public void handleResponse(final Api api, final ApiPayload payload) {
            log.d("%s api success %s", getApiMethod(), api.getApiResponse());
            // Success removes the token, so later start calls send nothing until a new one is
            // saved.
            store.remove(getApiMethod(), storeContext);
        }

        @Override
        public ApiRequest handleRetry(ApiPayload payload) {
            // Each retry keeps one attempt left and moves nextAttempt up by 1, capped at 30: 5
            // becomes 6, and 30 stays 30.
            payload.setAttemptsRemaining(1);
            // Increase retry interval
            payload.setNextAttempt(Math.min(payload.getNextAttempt() + retryBackoffProgression, retryBackoff));
            return super.handleRetry(payload);
        }

        public void start(final ApiManager apiManager) {
            final String token = store.get(getApiMethod(), storeContext);
            // A missing or empty token sends no request.
            if (token != null && !token.equals("")) {
                try {
                    JSONObject params = new JSONObject();
                    // The request body is {"pushToken": token}; execute errors are logged and the
                    // token stays stored.
                    params.putOpt(key, token);
                    apiManager.execute(getApiMethod(), params);
                } catch (Exception e) {
                    log.e(e);
                }
            }
        }
    }
}
