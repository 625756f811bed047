/*
 * Covers how messages fetched by readMessages reach callbacks and how method calls from each
 * source are routed to APIs. The first test fetches messages before any callback exists, so
 * delivery depends on them being held and replayed when Inbox registers. It then checks a
 * BufferedProxy replay directly. The second test sends calls through every MethodRouter entry
 * point and counts the resulting API requests.
 */
package galnofen.android.core.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.message.Message;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;
import galnofen.android.message.UntypedMessageCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps the messages delivered to it. */
    public static class Inbox implements TextMessageCallback, UntypedMessageCallback {
        final List<Message> messages = new ArrayList<>();

        public void onTextMessageReceive(TextMessage message) { messages.add(message); }
        public void onUntypedMessageReceive(Message message) { messages.add(message); }
    }

    @Test
    public void readMessagesDeliversTextAndUntypedMessagesHeldUntilACallbackComes() throws Exception {
        Sdk.boot(null);
        // Two messages: the first has body text with a {name} placeholder and a cargo, the second
        // has only a source.
        ApiServer.addMessage(new JSONObject("{\"ty\":\"t\",\"src\":\"shop\",\"subj\":\"Sale\",\"body\":{\"text\":\"Hello {name}\",\"cargo\":{\"name\":\"Ann\"}}}"));
        ApiServer.addMessage(new JSONObject("{\"ty\":\"u\",\"src\":\"shop\"}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> !ApiServer.requests("readMessages").isEmpty());
        // Waits for the request and for the loopers to settle, so both messages are held before
        // the callback is added.
        Looping.settle();

        Inbox inbox = new Inbox();
        Galnofen.addCallback(inbox);
        // Both are delivered on registration; their order is not relied on, so each one is picked
        // by its type.
        assertEquals(2, inbox.messages.size());
        TextMessage text = (TextMessage) inbox.messages.get(inbox.messages.get(0) instanceof TextMessage ? 0 : 1);
        Message untyped = inbox.messages.get(inbox.messages.get(0) instanceof TextMessage ? 1 : 0);
        // getText fills {name} from the message's cargo.
        assertEquals("Hello Ann", text.getText(""));
        assertEquals("Ann", text.getCargo().getString("name"));
        // A message without cargo gives an empty cargo object, not null.
        assertEquals(0, untyped.getCargo().length());
        assertEquals("shop", untyped.getSource());

        // The callback is registered now, so this fetch delivers straight to it as the third
        // entry.
        ApiServer.addMessage(new JSONObject("{\"ty\":\"t\",\"body\":{\"text\":\"Bye\"}}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> inbox.messages.size() == 3);
        assertEquals("Bye", ((TextMessage) inbox.messages.get(2)).getText(""));

        // A held call replays when its argument is a subclass of the method's parameter.
        BufferedProxy held = new BufferedProxy(UntypedMessageCallback.class);
        held.cacheInvocation(UntypedMessageCallback.class.getMethod("onUntypedMessageReceive", Message.class),
                new TextMessage(new JSONObject("{\"ty\":\"t\",\"body\":{\"text\":\"Held\"}}")));
        held.flushToInstance(inbox);
        assertEquals("Held", ((TextMessage) inbox.messages.get(3)).getText(""));
    }

    @Test
    public void getEnvarsAndReadMessagesRouteFromPushWebServerAndEvents() throws Exception {
        Sdk.boot(null);
        MethodHandlerRegistry registry = Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry();
        MethodRouter.routePmi(Uri.parse("galnofen+pmi://readMessages?from=push"), registry);
        // routeHmi returns true when it handles the galnofen+hmi URI.
        assertTrue(MethodRouter.routeHmi("webview", Uri.parse("galnofen+hmi://getEnvars"), registry));
        MethodRouter.routeSmi("readMessages", new JSONObject(), registry);
        MethodRouter.routeEmi("getEnvars", new JSONObject(), registry, "level.done");
        // A different scheme, so no request is made: after settling, getEnvars still counts only
        // the two from the hmi and emi routes.
        MethodRouter.routePmi(Uri.parse("other://getEnvars"), registry);
        Looping.until(() -> ApiServer.requests("readMessages").size() == 2 && ApiServer.requests("getEnvars").size() == 2);
        Looping.settle();
        assertEquals(2, ApiServer.requests("getEnvars").size());
    }
}
