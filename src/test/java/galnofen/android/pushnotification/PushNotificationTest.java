/*
 * A Robolectric test that registers for pushes through PushService and then delivers pushes two
 * ways. In one the game is live and the push goes straight to the message handlers; in the other
 * the game is stopped, a notification is shown, and tapping it opens the game. Registrations and
 * Pushes just collect what their callbacks receive, in thread-safe lists, because the SDK may call
 * them from other threads. The test shows that a push waits for a handler to be added, that a
 * stopped game shows the notification instead of handing the push on, and that the notification's
 * link is routed after the tap.
 */
package galnofen.android.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.extensions.PushNotificationModule;
import galnofen.android.message.Message;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.GooglePushRegistrationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.ApiServer;
import standin.HostGameActivity;
import standin.PushService;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    public static class Registrations implements GooglePushNotificationCallback {
        /**
         * Receives registration ids; onGooglePushRegister is the only callback that stores
         * anything.
         */
        final List<String> ids = new CopyOnWriteArrayList<>();

        public void onGooglePushRegister(String registrationId) { ids.add(registrationId); }

        public void onGooglePushUnregister(String registrationId) { }

        public void onGooglePushRegistrationFail(GooglePushRegistrationException e) { }
    }

    public static class Pushes implements PushMessageCallback {
        final List<Message> heard = new CopyOnWriteArrayList<>();

        public void onPushMessageReceive(Message message) { heard.add(message); }
    }

    @After
    public void tearDown() {
        Sdk.purge();
    }

    @Test
    public void registersThenDeliversPushesDirectlyOrThroughATappedNotification() throws Exception {
        // PushService must be installed before boot so that the SDK's registration request reaches
        // it.
        PushService.install();
        ActivityController<HostGameActivity> game = Sdk.boot(null);
        Registrations registrations = new Registrations();
        Galnofen.addCallback(registrations);

        // Answering the pending registration yields the id. That id should reach the callback, the
        // setPushToken request and the module.
        String id = PushService.answerRegistrations().get(0);
        Looping.until(() -> !ApiServer.requests("setPushToken").isEmpty());
        assertEquals(List.of(id), registrations.ids);
        assertEquals(id, ApiServer.requests("setPushToken").get(0).getJSONObject("params").getString("pushToken"));
        assertEquals(id, Galnofen.getInstance().getModule(PushNotificationModule.class).getRegistrationId());

        // With the game live, a push goes straight to the message handlers; it waits for its callback.
        Bundle gift = new Bundle();
        gift.putString("cargo", "{\"gift\":\"gold\"}");
        // A null field is part of the push, so delivery must cope with it.
        gift.putString("note", null);
        PushService.deliver(id, gift);
        // No handler is registered yet, so the push is held; adding Pushes releases it.
        Looping.settle();
        Pushes pushes = new Pushes();
        Galnofen.addCallback(pushes);
        Looping.until(() -> pushes.heard.size() == 1);
        assertEquals("gold", pushes.heard.get(0).getCargo().getString("gift"));

        // With the game stopped, a push with a notification is shown; its tap opens the game, which routes its link.
        game.pause().stop();
        int envarsCalls = ApiServer.requests("getEnvars").size();
        Bundle notified = new Bundle();
        notified.putString("galnofen", "{\"notification\":{\"id\":7,\"title\":\"Gift\",\"txt\":\"Silver\",\"link\":\"galnofen+pmi://getEnvars\"}}");
        notified.putString("cargo", "{\"gift\":\"silver\"}");
        PushService.deliver(id, notified);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Looping.until(() -> notifications.getNotification(7) != null);
        // With the game stopped, the push is shown under notification id 7 and is not yet handed
        // to the handlers.
        assertEquals(1, pushes.heard.size());
        Notification shown = notifications.getNotification(7);
        assertEquals("Gift", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        HostGameActivity opened = Robolectric.buildActivity(HostGameActivity.class, tap).setup().get();
        Looping.until(() -> pushes.heard.size() == 2 && ApiServer.requests("getEnvars").size() > envarsCalls);
        assertEquals("silver", pushes.heard.get(1).getCargo().getString("gift"));
        // After routing, the galnofen+push extra is removed from the opened activity's intent.
        assertFalse(opened.getIntent().hasExtra("galnofen+push"));
    }
}
