/*
 * register starts the exchange with the push service. onReceive routes each answer by its extras
 * to the googlepush plugin, which it looks up anew on every broadcast. A push goes to the plugin
 * unless it carries a notification the plugin cannot take here. In that case showNotification
 * files the intent in pendingPushIntents under a random key and posts a notification whose tap
 * brings that key to an activity.
 */
package galnofen.android.pushnotification.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Galnofen;
import galnofen.android.core.ui.notification.RichNotification;
import galnofen.android.core.ui.notification.SimpleNotification;
import galnofen.android.core.ui.notification.StyledNotification;
import galnofen.android.plugins.GooglepushPlugin;
import galnofen.android.pushnotification.impl.google.Utility;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * The app's side of Google push: it asks the push service to register the app with sender ids,
 * and receives the registration results and the push messages for the googlepush plugin. A push
 * carrying galnofen.notification that arrives while no activity of the app is live is shown as a
 * notification; its tap opens the activity with the extra "galnofen+push", the key under which the
 * push waits in pendingPushIntents for the plugin.
 */
public class Service extends BroadcastReceiver {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final Logger log = new Logger(Service.class);

    /**
     * The map is concurrent because entries are added from broadcasts and read elsewhere by key.
     * Keys are random UUID strings, and values are the push intents as received.
     */
    public static final Map<String, Intent> pendingPushIntents = new ConcurrentHashMap<String, Intent>();

    /**
     * Asks the push service to register the app; the result comes back as a registration intent.
     */
    public static void register(Context context, String senders) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(Utility.PUSH_SERVICE_PACKAGE);
        // The "app" extra is a broadcast PendingIntent, from which the push service learns the
        // requesting package. The "sender" extra passes senders exactly as given.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senders);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up once per broadcast. It is null while Galnofen is not ready or when the lookup
        // fails.
        GooglepushPlugin plugin = getPlugin();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            // The checks run in order, so the first extra present decides. An intent with both
            // registration_id and error counts as a registration.
            if (plugin == null) {
                log.w("googlepush plugin not loaded, registration result dropped");
            } else if (registrationId != null) {
                plugin.onRegister(registrationId);
            } else if (unregistered != null) {
                plugin.onUnregister(unregistered);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                plugin.onRegisterError(error);
            } else {
                plugin.onUnRecoverableError(error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null) {
            // The whole extras bundle becomes the push JSON; receive intents without extras are
            // skipped.
            JSONObject push = JsonHelper.fromBundle(intent.getExtras());
            JSONObject notification = JsonHelper.traverse(push, "galnofen", "notification").asJSONObject(null);
            // A loaded plugin takes every push without a notification, and takes notification
            // pushes too when canHandlePmiFromReceiever is true. Otherwise a notification is
            // shown. A push with neither a plugin nor a notification is dropped.
            if (plugin != null && (notification == null || plugin.canHandlePmiFromReceiever())) {
                plugin.handlePmi(push);
            } else if (notification != null) {
                showNotification(context, intent, notification);
            }
        }
    }

    private static GooglepushPlugin getPlugin() {
        try {
            // isReady guards getInstance. Any failure, including a plugin of another type under
            // that name, is logged at debug level and yields null.
            if (Galnofen.isReady()) {
                return (GooglepushPlugin) Galnofen.getInstance().getPluginManager().getPlugin("googlepush");
            }
        } catch (Exception e) {
            log.d(e);
        }
        return null;
    }

    /**
     * The tap opens the activity the SDK saw last, else the app's launch activity. The
     * notification is built off the main thread, since rich ones wait for their images.
     */
    private static void showNotification(final Context context, Intent push, final JSONObject notification) {
        String identifier = UUID.randomUUID().toString();
        pendingPushIntents.put(identifier, push);
        Activity current = Galnofen.isReady() ? Galnofen.getInstance().getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity() : null;
        Intent open = current != null ? new Intent(context, current.getClass())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtra("galnofen+push", identifier).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The key's hash is the request code, so each notification gets its own PendingIntent.
        // With one shared code, FLAG_UPDATE_CURRENT would overwrite an earlier notification's
        // extra, since PendingIntents that differ only in extras count as the same.
        final PendingIntent tap = PendingIntent.getActivity(context, identifier.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT);
        // An app whose icon is 0 falls back to the system's default app icon.
        final int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An "img" key wins over "largeIcon", so a push with both becomes a
                    // StyledNotification.
                    SimpleNotification shown = notification.has("img") ? new StyledNotification(notification, tap, icon)
                            : notification.has("largeIcon") ? new RichNotification(notification, tap, icon)
                            : new SimpleNotification(notification, tap, icon);
                    shown.show(context);
                } catch (Exception e) {
                    // A failure is only logged; no notification appears, and the stored intent
                    // stays in pendingPushIntents.
                    log.e(e);
                }
            }
        }).start();
    }
}
