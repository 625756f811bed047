/*
 * Runs the Facebook plugin through login, the setFb report to ApiServer, Graph calls, dialogs and
 * logout. It also covers a login routed by method name and a publish login rejected before a read
 * login. Heard implements all three callback interfaces and appends one string per event. API and
 * dialog events are tagged with the opaque JSON's "tag", so each result can be tied to its call.
 * The active session and the user-cancels setting are static, so both are reset around each test.
 */
package galnofen.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.services.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /** What the app hears from the Facebook callbacks, in order. */
    public static class Heard implements FacebookSessionCallback, FacebookApiCallback, FacebookDialogCallback {
        /**
         * Volatile fields let the test thread see what a callback stored; only the latest response
         * and dialog values are kept.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile Map<String, Object> response;
        volatile Bundle dialogValues;

        public void onFacebookLogin() { events.add("login"); }

        public void onFacebookCancelLogin() { events.add("cancelLogin"); }

        public void onFacebookSessionFail(Exception e) { events.add("sessionFail"); }

        public void onFacebookLogout() { events.add("logout"); }

        public void onFacebookApiResponse(Map<String, Object> map, JSONObject opaque) {
            response = map;
            events.add("api:" + opaque.optString("tag"));
        }

        public void onFacebookApiFail(FacebookApiException e, JSONObject opaque) {
            events.add("apiFail:" + e.getErrorType() + ":" + opaque.optString("tag"));
        }

        public void onFacebookDialogResponse(Bundle values, JSONObject opaque) {
            dialogValues = values;
            events.add("dialog:" + opaque.optString("tag"));
        }

        public void onFacebookDialogCancel(JSONObject opaque) { events.add("dialogCancel:" + opaque.optString("tag")); }

        public void onFacebookDialogFail(Exception e, JSONObject opaque) { events.add("dialogFail:" + opaque.optString("tag")); }

        void awaitSize(int size) {
            Looping.until(() -> events.size() >= size);
            // Waiting for at least size and then asserting exactly size catches an extra event the
            // wait alone would miss; the failure message lists the events heard.
            assertEquals(events.toString(), size, events.size());
        }
    }

    /**
     * JUnit 4 creates a new test instance per method, so each test gets a fresh Heard.
     */
    private final Heard heard = new Heard();

    @Before
    public void setUp() {
        // Clearing the active session first means no earlier session counts as logged in.
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        // setUserCancels(true) is set in one test and would make dialogs in later tests cancel if
        // left on.
        Settings.setUserCancels(false);
        Session.setActiveSession(null);
        Sdk.purge();
    }

    private static JSONObject tag(String tag) throws Exception {
        return new JSONObject().put("tag", tag);
    }

    @Test
    public void loginGraphDialogsAndLogout() throws Exception {
        Activity game = Sdk.boot(null).get();
        Galnofen.addCallback(heard);
        Facebook.loginForRead(game, Arrays.asList("email"));
        heard.awaitSize(1);
        assertTrue(Facebook.isLoggedIn());
        // setFb is sent after login, so the test waits for the request rather than reading it at
        // once.
        Looping.until(() -> !ApiServer.requests("setFb").isEmpty());
        JSONObject setFb = ApiServer.requests("setFb").get(0).getJSONObject("params");
        // The fbtok parameter must be the access token of the session just opened.
        assertEquals(Session.getActiveSession().getAccessToken(), setFb.getString("fbtok"));
        assertNotNull(setFb.getJSONObject("profile").getString("id"));
        // The plugin keeps the token it sent as its "fb" record, flagged once the server took it.
        Object plugin = Galnofen.getInstance().getPluginManager().getPlugin("facebook");
        Store store = Galnofen.getInstance().getGalnofenServices().getStore();
        // String.valueOf turns a missing record into "null", so the wait keeps polling instead of
        // throwing until the record shows the server took the token.
        Looping.until(() -> String.valueOf(store.<String>get("fb", plugin)).contains("\"setFb\":true"));
        assertTrue(store.<String>get("fb", plugin).contains(setFb.getString("fbtok")));

        Bundle params = new Bundle();
        params.putString("fields", "id");
        // The opaque tag("me") comes back with the response, which is how the event reads
        // "api:me".
        Facebook.executeApi(game, "me", params, null, Facebook.HttpMethod.GET, tag("me"));
        heard.awaitSize(2);
        // Graph "me" must return the same id the plugin sent in the setFb profile.
        assertEquals(setFb.getJSONObject("profile").getString("id"), heard.response.get("id"));
        // The final list shows this DELETE on another path fails with error type
        // GraphMethodException.
        Facebook.executeApi(game, "someone/else", params, null, Facebook.HttpMethod.DELETE, tag("other"));
        heard.awaitSize(3);

        Facebook.showDialog(game, "feed", new Bundle(), tag("feed"));
        heard.awaitSize(4);
        assertNotNull(heard.dialogValues.getString("post_id"));
        // The apprequests dialog is expected to fail, and pay, shown after setUserCancels(true),
        // to cancel.
        Facebook.showDialog(game, "apprequests", new Bundle(), tag("requests"));
        heard.awaitSize(5);
        Settings.setUserCancels(true);
        Facebook.showDialog(game, "pay", params, tag("pay"));
        heard.awaitSize(6);
        assertEquals(Arrays.asList("login", "api:me", "apiFail:GraphMethodException:other", "dialog:feed",
                "dialogFail:requests", "dialogCancel:pay"), heard.events);

        // Logout is reached by method name through the router and the SDK's handler registry, and
        // it must be heard as the seventh event.
        MethodRouter.routeSmi("facebook", new JSONObject("{\"method\":\"logout\"}"),
                Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
        heard.awaitSize(7);
        assertEquals("logout", heard.events.get(6));
        assertFalse(Facebook.isLoggedIn());
    }

    @Test
    public void aRoutedLoginWithPermissionsAndNoTypeLogsInForRead() throws Exception {
        Sdk.boot(null);
        Galnofen.addCallback(heard);
        // With permissions given as a comma-separated string and no type field, the routed login
        // opens a read login, heard as login and then followed by setFb.
        MethodRouter.routeSmi("facebook", new JSONObject("{\"method\":\"login\",\"permissions\":\"email,user_likes\"}"),
                Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry());
        heard.awaitSize(1);
        assertEquals("login", heard.events.get(0));
        Looping.until(() -> !ApiServer.requests("setFb").isEmpty());
    }

    @Test
    public void aRejectedPublishLoginLeavesNoLoginInProgress() throws Exception {
        Activity game = Sdk.boot(null).get();
        Galnofen.addCallback(heard);
        // The SDK rejects a publish login that asks for a read permission at once.
        Facebook.loginForPublish(game, Arrays.asList("email"));
        heard.awaitSize(1);
        // The read login right after succeeds, so the rejected publish attempt left nothing
        // pending that would block it.
        Facebook.loginForRead(game, Arrays.asList("email"));
        heard.awaitSize(2);
        assertEquals(Arrays.asList("sessionFail", "login"), heard.events);
        Looping.until(() -> !ApiServer.requests("setFb").isEmpty());
    }
}
