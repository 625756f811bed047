// Stand-in for the device's push service (Google Cloud Messaging, package com.google.android.gsf) and
// the push servers behind it: plain. install() puts it on the Robolectric device; answerRegistrations()
// takes the REGISTER requests apps sent it (started-service intents naming the app by a pending
// intent, and the sender ids), gives each app a registration id of its own and sends it back as the
// REGISTRATION broadcast; deliver() sends a message to the app holding a registration id as the
// RECEIVE broadcast. Broadcasts reach the app's manifest receiver when the main looper runs.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

public final class PushService {
    public static final String PACKAGE = "com.google.android.gsf";
    /** The app package and sender ids each registration id was given for. */
    private static final Map<String, String[]> registrations = new ConcurrentHashMap<>();

    private PushService() {
    }

    public static void install() {
        PackageInfo service = new PackageInfo();
        service.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
    }

    /** Answers the registration requests sent since the last call; returns the ids given. */
    public static List<String> answerRegistrations() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> given = new ArrayList<>();
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            // Only REGISTER is answered: an UNREGISTER request gets no reply here and is then
            // cleared with the rest, where the push service answers it with a REGISTRATION
            // broadcast carrying the unregistered extra.
            if (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction()) || !PACKAGE.equals(request.getPackage())) {
                continue;
            }
            PendingIntent sender = request.getParcelableExtra("app");
            String appPackage = sender.getCreatorPackage();
            String id = "reg-" + request.getStringExtra("sender") + "-" + UUID.randomUUID();
            registrations.put(id, new String[] {appPackage, request.getStringExtra("sender")});
            given.add(id);
            app.sendBroadcast(toApp(appPackage, "com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
        }
        shadowOf(app).clearStartedServices();
        return given;
    }

    /** Sends a message (its data as string extras) to the app registered under this id. */
    public static void deliver(String registrationId, Bundle data) {
        String[] registration = registrations.get(registrationId);
        if (registration == null) {
            throw new IllegalArgumentException("no app registered as " + registrationId);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(toApp(registration[0], "com.google.android.c2dm.intent.RECEIVE")
                .putExtras(data).putExtra("from", registration[1]));
    }

    private static Intent toApp(String appPackage, String action) {
        return new Intent(action).setPackage(appPackage).addCategory(appPackage);
    }
}
