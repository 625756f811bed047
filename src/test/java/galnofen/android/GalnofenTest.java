/*
 * Robolectric tests for the Galnofen SDK. Sdk.boot launches HostGameActivity, which boots the SDK
 * against ApiServer, and ApiServer records requests by method name for the assertions. Galnofen is
 * reached through static calls and getInstance, so tearDown purges it after each test and the next
 * boot sends init again. The tests cover the init request and calls held until it is answered,
 * lifecycle forwarding, API handler routing and credentials, retry-delay units, a revoked key
 * stopping all later calls, callback channels, the install id kept across boots, and encrypted
 * store sections.
 */
package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.security.HTTPBasicApiCredential;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.services.Store;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import standin.HostConfiguration;
import standin.HostGameActivity;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class GalnofenTest {

    @After
    public void tearDown() {
        // Without the purge the SDK would stay booted into the next test, as the second init after
        // purgeInstance below shows.
        Sdk.purge();
    }

    /** Hears the lifecycle calls that Galnofen forwards. */
    public static class Lifecycle implements ActivityLifecycleCallback {
        final List<String> calls = new ArrayList<>();

        public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        public void onCreate(Activity a, Bundle state) { calls.add("create"); }
        public void onDestroy(Activity a) { calls.add("destroy"); }
        public void onPause(Activity a) { calls.add("pause"); }
        public void onRestart(Activity a) { calls.add("restart"); }
        public void onResume(Activity a) { calls.add("resume"); }
        public void onSaveInstanceState(Bundle state) { calls.add("save"); }
        public void onStart(Activity a) { calls.add("start"); }
        public void onStop(Activity a) { calls.add("stop"); }
    }

    @Test
    public void bootSendsInitFirstAndForwardsTheLifecycleUntilPurged() throws Exception {
        // A null argument boots with no extra configuration.
        ActivityController<HostGameActivity> game = Sdk.boot(null);
        // The first init carries the plugin list with AppeventPlugin, a newInstall flag, a device
        // header in its params and the package name in its own header.
        JSONObject init = ApiServer.requests("init").get(0);
        assertTrue(init.getJSONObject("params").getJSONArray("plugins").toString().contains("\"pluginName\":\"AppeventPlugin\""));
        assertTrue(init.getJSONObject("params").has("newInstall"));
        assertTrue(init.getJSONObject("params").getJSONObject("header").has("device"));
        assertEquals("com.velnorix.lewangameplugin", init.getJSONObject("header").getJSONObject("app").getString("packageName"));
        // The nop was held until init was answered.
        assertTrue(ApiServer.requests("nop").get(0).getJSONObject("params").has("retry"));

        // A second activity finds the SDK booted.
        Robolectric.buildActivity(HostGameActivity.class).setup();
        // The callback is added after both activities have started, so only the later pause, stop
        // and result calls are recorded.
        Lifecycle lifecycle = new Lifecycle();
        Galnofen.addCallback(lifecycle);
        game.pause().stop();
        Galnofen.onActivityResult(game.get(), 7, Activity.RESULT_OK, null);
        assertEquals(List.of("pause", "stop", "result 7"), lifecycle.calls);
        Looping.settle();
        // Booting a second activity must not send another init.
        assertEquals(1, ApiServer.requests("init").size());

        // After purgeInstance the SDK reports not ready, and the next boot sends a second init.
        Galnofen.purgeInstance();
        assertFalse(Galnofen.isReady());
        Sdk.boot(null);
        assertEquals(2, ApiServer.requests("init").size());
        // The first init's echo acknowledged the new install, so it is no longer sent.
        assertFalse(ApiServer.requests("init").get(1).getJSONObject("params").has("newInstall"));
    }

    /** The app's handler of its own API method. */
    static class ScoreHandler extends BasicApiHandler {
        final String method;
        volatile JSONObject result;
        volatile String failure;

        ScoreHandler(String method) {
            this.method = method;
        }

        public String getApiMethod() { return method; }
        /**
         * A success keeps the reply's params; a failure keeps only the error type.
         */
        public void handleResponse(Api api, ApiPayload payload) { result = payload.getApiParams().getParams(); }
        public void handleFailure(Api api, ApiPayload payload) { failure = payload.getApiError().getType(); }
    }

    @Test
    public void executeApiReachesTheServerAndItsHandler() throws Exception {
        Sdk.boot(null);
        // The server answers getScore with ten times the level, so level 3 gives 30 and level 4
        // gives 40.
        ApiServer.handle("getScore", request -> new JSONObject().put("score", request.getJSONObject("params").getInt("level") * 10));
        ScoreHandler score = new ScoreHandler("getScore");
        ScoreHandler unknown = new ScoreHandler("getRank");
        Galnofen.registerApiHandler(score);
        Galnofen.registerApiHandler(unknown);

        Galnofen.executeApi("getScore", new JSONObject().put("level", 3));
        // getRank has a handler but no server method, so it fails with METHOD_NOT_FOUND.
        // notRegistered has no handler at all and is never sent.
        Galnofen.executeApi("getRank", null);
        Galnofen.executeApi("notRegistered", null);
        Looping.until(() -> score.result != null && unknown.failure != null);
        assertEquals(30, score.result.getInt("score"));
        assertEquals("METHOD_NOT_FOUND", unknown.failure);
        assertTrue(ApiServer.requests("notRegistered").isEmpty());
        ApiManager manager = Galnofen.getInstance().getGalnofenServices().getApiManager();
        assertNotNull(manager.getSharedClient());
        // getSharedClient returns the same instance on each call.
        assertSame(manager.getSharedClient(), manager.getSharedClient());

        // A copy of a request not yet sent gets its own HTTP request and reaches the server.
        GalnofenContext context = Galnofen.getInstance().getGalnofenContext();
        // The copy is given its own header and credential before run. run completes the call
        // before returning, so the response is read on the next line.
        ApiRequest copy = new ApiRequest(score.createRequest(new JSONObject().put("level", 4)));
        copy.getApiPayload().setApiHeader(new ApiHeader(context));
        copy.setCredential(new HTTPBasicApiCredential(context));
        Api api = new Api(context).setApiRequest(copy);
        api.run();
        assertEquals(40, api.getApiResponse().getResults().get(0).getApiParams().getParams().getInt("score"));

        // Basic credentials use the standard Base64 alphabet.
        HostConfiguration.apiKey = "key~";
        String basic = new HTTPBasicApiCredential(context).getAuthHeader();
        // substring(6) drops the six-character "Basic " prefix; what remains decodes to the
        // package name, a colon and the api key.
        assertEquals(context.getPackageName() + ":key~", new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8));
    }

    @Test
    public void aSecondInitAnswerReplaysNoCallHeldBeforeTheFirst() throws Exception {
        // Settling after boot lets the first init and its held nop complete before a second init
        // is sent by hand.
        Sdk.boot(null);
        Looping.settle();
        Galnofen.getInstance().getGalnofenServices().getApiManager().execute("init", new JSONObject());
        Looping.until(() -> ApiServer.requests("init").size() == 2);
        Looping.settle();
        // The nop count stays at 1, so the second init answer did not send the held call again.
        assertEquals(1, ApiServer.requests("nop").size());
    }

    @Test
    public void retryDelaysConvertToAndFromOtherUnits() {
        ApiPayload payload = new ApiPayload();
        payload.setNextAttempt(3);
        // The single-argument setter counts seconds: 3 seconds reads back as 3000 milliseconds,
        // and 3000 milliseconds reads back as 3.
        assertEquals(3000, payload.getNextAttempt(TimeUnit.MILLISECONDS));
        payload.setNextAttempt(3000, TimeUnit.MILLISECONDS);
        assertEquals(3, payload.getNextAttempt());
    }

    @Test
    public void anUnauthorisedReplyStopsEveryLaterCall() throws Exception {
        // The server is started directly and the host activity built by hand so that the revoked
        // key is in place before boot.
        ApiServer.start();
        HostConfiguration.apiKey = "revoked-key";
        Robolectric.buildActivity(HostGameActivity.class).setup();
        // The test waits until the SDK has marked the application unauthorised before issuing
        // further calls.
        Looping.until(() -> !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
        Galnofen.registerApiHandler(new ScoreHandler("getScore"));
        Galnofen.executeApi("getScore", new JSONObject());
        Looping.settle();
        assertEquals(1, ApiServer.requests("init").size());
        assertTrue(ApiServer.requests("getScore").isEmpty());
        // After the refused init, neither getScore nor any nop reaches the server.
        assertTrue(ApiServer.requests("nop").isEmpty());
    }

    /** Counts the text messages it hears. */
    public static class Listener implements TextMessageCallback {
        int heard;

        public void onTextMessageReceive(TextMessage message) { heard++; }
    }

    @Test
    public void onlyListenersOnTheNamedChannelsHearACall() throws Exception {
        Sdk.boot(null);
        CallbackCenter center = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
        Listener shop = new Listener();
        Listener arena = new Listener();
        Listener replacement = new Listener();
        Galnofen.addCallback(shop, "shop");
        Galnofen.addCallback(arena, "arena");
        TextMessage message = new TextMessage(new JSONObject("{\"ty\":\"t\"}"));

        // The channel-specific proxy reaches only shop: shop 1, arena 0.
        center.<TextMessageCallback>getCallback(TextMessageCallback.class, center.getChannel("shop")).onTextMessageReceive(message);
        assertEquals(1, shop.heard);
        assertEquals(0, arena.heard);
        // The proxy without a channel reaches both listeners here: shop 2, arena 1.
        center.<TextMessageCallback>getCallback(TextMessageCallback.class).onTextMessageReceive(message);
        assertEquals(2, shop.heard);
        assertEquals(1, arena.heard);
        // The system channel reaches neither listener, so shop stays at 2.
        center.<TextMessageCallback>getCallbackOnSystemChannel(TextMessageCallback.class).onTextMessageReceive(message);
        assertEquals(2, shop.heard);
        // The proxy answers toString and hashCode itself, and hashCode is the same on each call.
        TextMessageCallback proxy = center.getCallback(TextMessageCallback.class);
        assertNotNull(proxy.toString());
        assertEquals(proxy.hashCode(), proxy.hashCode());

        // setCallback replaces the listeners of the default channel only.
        Galnofen.setCallback(replacement);
        // After setCallback the proxy without a channel reaches only replacement; arena stays at
        // 1.
        center.<TextMessageCallback>getCallback(TextMessageCallback.class).onTextMessageReceive(message);
        assertEquals(1, replacement.heard);
        assertEquals(1, arena.heard);
        Galnofen.removeCallback(shop, "shop");
        // With shop removed from its channel, only arena is reached through the two named
        // channels: shop stays 2 and arena rises to 2.
        center.<TextMessageCallback>getCallback(TextMessageCallback.class, center.getChannel("shop"), center.getChannel("arena")).onTextMessageReceive(message);
        assertEquals(2, shop.heard);
        assertEquals(2, arena.heard);
    }

    @Test
    public void theInstallIdIsKeptAcrossBootsAlongsideTheOtherIds() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // An INSTALLATION file in the app's files directory supplies the install id read at boot.
        Files.write(new File(files, "INSTALLATION").toPath(), "{\"installId\":\"legacy0001\"}".getBytes(StandardCharsets.UTF_8));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Sdk.boot(null);
        assertEquals("legacy0001", Galnofen.getDeviceId().getInstallId());
        JSONObject user = ApiServer.requests("init").get(0).getJSONObject("header").getJSONObject("user");
        // The install id is sent as the user's deviceId, next to the Android id, a 40-character
        // lowercase hex odin1 and an openUdid.
        assertEquals("legacy0001", user.getString("deviceId"));
        assertEquals("a1b2c3", user.getString("androidId"));
        assertTrue(user.getString("odin1").matches("[0-9a-f]{40}"));
        assertNotNull(user.getString("openUdid"));

        Sdk.purge();
        new File(files, "INSTALLATION").delete();
        Sdk.boot(null);
        // The id survives the file's removal and a purge, so boot keeps it somewhere besides that
        // file.
        assertEquals("legacy0001", Galnofen.getDeviceId().getInstallId());
    }

    @Test
    public void storedValuesAreEncryptedAndSurviveABootButNotAnotherKey() throws Exception {
        // An older version kept the device's values in preferences, a string among other types.
        RuntimeEnvironment.getApplication().getSharedPreferences("galnofen.android.core.services.DeviceId", 0).edit()
                .putString("note", "kept").putLong("since", 1700000000L).commit();
        Sdk.boot(null);
        Store store = Galnofen.getInstance().getGalnofenServices().getStore();
        // The value stored in the device-id preferences before boot is readable through the store
        // under the DeviceId owner.
        assertEquals("kept", store.get("note", Galnofen.getDeviceId()));
        store.save("coins", "1200", this);
        // Each owner gets a section file named after its class, here GalnofenTest under
        // galnofen/persistentStore.
        File section = new File(RuntimeEnvironment.getApplication().getFilesDir(), "galnofen/persistentStore/GalnofenTest");
        // The saved value does not appear as plain text in the section file.
        assertFalse(new String(Files.readAllBytes(section.toPath()), StandardCharsets.UTF_8).contains("1200"));

        Sdk.purge();
        Sdk.boot(null);
        assertEquals("1200", Galnofen.getInstance().getGalnofenServices().getStore().get("coins", this));
        HostConfiguration.apiKey = "another-key";
        // A store opened under a different api key returns null for the same entry, so saved
        // values read back only under the key they were written with.
        assertNull(new Store(RuntimeEnvironment.getApplication(), new HostConfiguration(), Store.ENCRYPTION_POLICY_AES).get("coins", this));
    }
}
