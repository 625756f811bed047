/*
 * Robolectric tests of the virtual store. Products and packages come from the virtualstore envars,
 * and the googleiap SKU mappings tie packages to store SKUs. Purchases, restores and subscription
 * checks go through `PlayBillingService` and ApiServer's iap methods. The nested callback classes
 * record what the SDK reports, each report as one string in a synchronized list, because reports
 * come both from background threads and from the main looper. Tests wait on those lists with
 * `Looping.until` and read each server request's params with `lastParams`. The local `boot`
 * installs billing before booting the SDK, and `tearDown` purges it.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.virtualstore.impl.callback.VirtualStoreModuleLifeCycleCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;
import standin.HostGameActivity;
import standin.PlayBillingService;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class VirtualStoreTest {
    /**
     * Maps package ids to store SKUs. It is given as the googleiap mappings at boot, or later
     * through `updateEnvars` in the readiness test.
     */
    private static final String SKUS = "{\"coins\":\"store.coins\",\"sword\":\"store.sword\",\"vip\":\"store.vip\"}";
    /**
     * Three products and three packages: `coins` bundles 100 of the product `coin`, while `sword`
     * and `vip` each point at one product. The first test shows `sword` reported as NonConsumable.
     */
    private static final String STORE = "\"virtualstore\":{\"products\":{\"coin\":{\"ty\":\"c\",\"name\":\"Coin\"},"
            + "\"sword\":{\"ty\":\"nc\",\"name\":\"Sword\"},\"vip\":{\"ty\":\"s\",\"name\":\"VIP\"}},\"packages\":{"
            + "\"coins\":{\"bundle\":{\"coin\":{\"qty\":100}},\"name\":\"100 coins\",\"price\":\"0.99\"},"
            + "\"sword\":{\"productId\":\"sword\",\"qty\":1},\"vip\":{\"productId\":\"vip\",\"qty\":1}}}";
    /**
     * Store plus SKU mappings. The readiness test shows that without the mappings the store is not
     * ready.
     */
    private static final String ENVARS = "{" + STORE + ",\"googleiap\":{\"sku\":{\"mappings\":" + SKUS + "}}}";

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps what the store tells the app, as "what id...". */
    public static class Heard implements VirtualStoreCallback, ProductPurchaseStatusCallback, SubscriptionStatusCallback {
        /**
         * One line per report, such as "complete coins" or "fail gone <exception>". The query
         * callbacks add one line per item, and tests compare these lines in order.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        /**
         * Keeps list order, so `List.toString` yields lines such as "restored [sword]".
         */
        private static List<String> ids(List<ProductPackage> packages) {
            List<String> ids = new ArrayList<>();
            packages.forEach(pkg -> ids.add(pkg.getPackageId()));
            return ids;
        }

        public void onProductsQueryComplete(ArrayList<Product> products) { products.forEach(p -> heard.add("product " + p.getProductId() + " " + p.getType())); }
        public void onProductsQueryFail(VirtualStoreException ex) { heard.add("products failed " + ex); }
        public void onProductPackagesQueryComplete(ArrayList<ProductPackage> packages) {
            // Records the first bundle's quantity, then the price and title taken from the SKU
            // details that `boot` gave `PlayBillingService`.
            packages.forEach(p -> heard.add("package " + p.getPackageId() + " " + p.getProductPackageBundles().get(0).getQuantity()
                    + " " + p.getAppStoreInfo().getPriceWithCurrency() + " " + p.getAppStoreInfo().getProductTitle()));
        }
        public void onProductPackagesQueryFail(VirtualStoreException ex) { heard.add("packages failed " + ex); }
        public void onProductPurchaseComplete(ProductPackage pack) { heard.add("complete " + pack.getPackageId()); }
        public void onProductPurchaseCancel(ProductPackage pack) { heard.add("cancel " + pack.getPackageId()); }
        public void onProductPurchaseFail(ProductPackage pack, VirtualStoreException error) { heard.add("fail " + pack.getPackageId() + " " + error); }
        public void onProductRestoreComplete(List<ProductPackage> packages) { heard.add("restored " + ids(packages)); }
        public void onProductRestoreFail(VirtualStoreException error) { heard.add("restore failed " + error); }
        public void onSubscriptionCheckComplete(List<ProductPackage> packages) { heard.add("subscribed " + ids(packages)); }
        public void onSubscriptionCheckFail(VirtualStoreException ex) { heard.add("subscriptions failed " + ex); }
    }

    public static class Messages implements ProductMessageCallback {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        /**
         * A message without a package id records an empty id, which is why "sword 1 " ends in a
         * space.
         */
        public void onProductMessageReceive(ProductMessage m) { heard.add(m.getProduct().getProductId() + " " + m.getQuantity() + " " + m.getPackageId()); }
    }

    public static class Readiness implements VirtualStoreModuleLifeCycleCallback {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        public void onVirtualStoreNotReady() { heard.add("not ready"); }
        public void onVirtualStoreReady() { heard.add("ready"); }
    }

    public static class Events implements AppEventCallback {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        /**
         * Records the event name with its "reason" param, which prints as null when the event has
         * none.
         */
        public void onEvent(String eventName, Map<String, String> params, Activity a) { heard.add(eventName + " " + params.get("reason")); }
    }

    /** Boots the SDK with the store's envars on a device whose Play billing service sells these SKUs. */
    private static ActivityController<HostGameActivity> boot(String envars) throws Exception {
        // Billing must be installed before the SDK boots. The last test boots without it and sees
        // "setup not finished".
        PlayBillingService.install();
        PlayBillingService.addSkuDetails("inapp", "store.coins", "$0.99", "Coins (Game)");
        PlayBillingService.addSkuDetails("inapp", "store.sword", "$4.99", "Sword (Game)");
        // `vip` is registered as a subscription ("subs"); the other two are in-app items.
        PlayBillingService.addSkuDetails("subs", "store.vip", "$2.99", "VIP (Game)");
        return Sdk.boot(envars);
    }

    /**
     * Params of the newest request to `method`. This throws when none was recorded, so call it
     * only after waiting for that request.
     */
    private static JSONObject lastParams(String method) {
        List<JSONObject> requests = ApiServer.requests(method);
        return requests.get(requests.size() - 1).optJSONObject("params");
    }

    @Test
    public void productsComeFromEnvarsAndPackagesCarryTheStoresPriceAndTitle() throws Exception {
        boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);

        // The product query answers at once, with no looping, and the unknown id is dropped from
        // the result.
        VirtualStore.queryProducts("sword", "unknown");
        assertEquals(List.of("product sword NonConsumable"), app.heard);
        // The package query needs the looper because it waits on billing's SKU details. The
        // expected line is "package coins 100 $0.99 Coins (Game)": the quantity comes from the
        // bundle, the price and title from the details.
        VirtualStore.queryProductPackages("coins", "unknown");
        Looping.until(() -> app.heard.size() == 2);
        assertEquals("package coins 100 $0.99 Coins (Game)", app.heard.get(1));
    }

    @Test
    public void purchaseEndsCancelledUnlessTheStorePaysAndAPaidOneIsReportedOnceAndCredited() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Heard app = new Heard();
        Messages messages = new Messages();
        Galnofen.addCallback(app);
        Galnofen.addCallback(messages);

        // Billing pays nothing unless armed, so this purchase ends cancelled. The server still
        // gets `iapEndTx` with CANCELED and exactly one `iapAckEndTx`.
        VirtualStore.purchase("coins", game.get());
        Looping.until(() -> app.heard.contains("cancel coins") && ApiServer.requests("iapAckEndTx").size() == 1);
        assertEquals("store.coins", lastParams("iapEndTx").optString("appStoreSku"));
        assertEquals("CANCELED", lastParams("iapEndTx").optString("purchaseStatus"));

        // Arms payment for the next purchase only.
        PlayBillingService.payNextPurchase();
        VirtualStore.purchase("coins", game.get());
        // Waits both for the app's completion and for the product message crediting 100 `coin`
        // under the package `coins`.
        Looping.until(() -> app.heard.contains("complete coins") && messages.heard.contains("coin 100 coins"));
        assertEquals("COMPLETED", lastParams("iapAckEndTx").optString("purchaseStatus"));
        // The settle gives late duplicate reports time to arrive. The list must still hold one
        // cancel and one complete, so the paid purchase was reported once.
        Looping.settle();
        assertEquals(List.of("cancel coins", "complete coins"), app.heard);
    }

    @Test
    public void purchaseFailsOfflineWithoutStatusCallbackAndForAPackageTheStoreDoesNotHave() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Events events = new Events();
        Galnofen.addCallback(events);
        // Only an AppEventCallback is added here, so the purchase fails for want of a status
        // callback. This shows up as purchaseRequested followed by purchaseFailed.
        VirtualStore.purchase("coins", game.get());
        // A condition that is already true runs the main looper exactly once.
        Looping.until(() -> true);
        assertEquals("galnofen:iap:purchaseRequested null", events.heard.get(0));
        assertTrue(events.heard.get(1), events.heard.get(1).matches("galnofen:iap:purchaseFailed .*ProductPurchaseStatusCallback is not set"));

        Heard app = new Heard();
        Galnofen.addCallback(app);
        // A package the store does not list fails with
        // `VirtualStoreProductPackageNotFoundException`.
        VirtualStore.purchase(new ProductPackage("gone", new ArrayList<>(), null, null, null, null, 0, 0, null), game.get());
        Looping.until(() -> app.heard.size() == 1);
        assertTrue(app.heard.get(0), app.heard.get(0).startsWith("fail gone " + VirtualStoreProductPackageNotFoundException.class.getName()));

        Sdk.setOnline(false);
        VirtualStore.purchase("coins", game.get());
        Looping.until(() -> app.heard.size() == 2);
        assertTrue(app.heard.get(1), app.heard.get(1).endsWith("It is not online"));
        // Of the three attempts in this test, only one got as far as `iapBeginTx`.
        assertEquals(1, ApiServer.requests("iapBeginTx").size());
    }

    @Test
    public void anUnfinishedPaidPurchaseResumesAtTheNextBoot() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        // `iapEndTx` answers with SERVICE_UNAVAILABLE and echoes the `txId`, so the paid sword
        // purchase stays unfinished and the app hears nothing.
        ApiServer.handle("iapEndTx", request -> {
            throw new ApiServer.Failure("SERVICE_UNAVAILABLE", "DOWN", true).with(new JSONObject().put("txId",
                    request.getJSONObject("params").getString("txId")));
        });
        PlayBillingService.payNextPurchase();
        VirtualStore.purchase("sword", game.get());
        Looping.until(() -> ApiServer.requests("iapEndTx").size() == 1);
        Looping.settle();
        assertEquals(List.of(), app.heard);

        // After the purge and a fresh boot, the SDK finishes the paid transaction on its own. The
        // callback is added again on the new instance, and the purchase then completes with an
        // acknowledgement.
        Sdk.purge();
        Sdk.boot(ENVARS);
        Galnofen.addCallback(app);
        Looping.until(() -> app.heard.contains("complete sword"));
        assertEquals("COMPLETED", lastParams("iapAckEndTx").optString("purchaseStatus"));
    }

    @Test
    public void restoreReportsWhatWasBoughtToTheServerAndTheApp() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        VirtualStore.restore();
        // A restore with nothing bought reports an empty list.
        Looping.until(() -> app.heard.contains("restored []"));

        PlayBillingService.payNextPurchase();
        VirtualStore.purchase("sword", game.get());
        Looping.until(() -> app.heard.contains("complete sword"));
        VirtualStore.restore();
        Looping.until(() -> app.heard.contains("restored [sword]"));
        // The restore report to the server carries the store SKU, not the package id.
        assertEquals("store.sword", lastParams("iapReportRestore").getJSONArray("restoreResponses").getJSONObject(0).getString("appStoreSku"));
    }

    @Test
    public void checkSubscriptionsReportsTheSubscribedPackages() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        PlayBillingService.payNextPurchase();
        VirtualStore.purchase("vip", game.get());
        Looping.until(() -> app.heard.contains("complete vip"));

        VirtualStore.checkSubscriptions();
        Looping.until(() -> app.heard.contains("subscribed [vip]"));
        // The subscription check sends the app SKU `vip`, where the restore report sent the store
        // SKU.
        assertEquals("vip", lastParams("checkSubscriptions").getJSONArray("checkResponses").getJSONObject(0).getString("appSku"));
    }

    @Test
    public void productMessagesWaitForAProductMessageCallback() throws Exception {
        boot(ENVARS);
        // Queued before any ProductMessageCallback exists. The coin message carries its package id
        // inside cargo.
        ApiServer.addMessage(new JSONObject("{\"ty\":\"c\",\"body\":{\"productId\":\"coin\",\"credits\":5,\"cargo\":{\"packageId\":\"gift\"}}}"));
        ApiServer.addMessage(new JSONObject("{\"ty\":\"nc\",\"body\":{\"productId\":\"sword\",\"qty\":1}}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> !ApiServer.requests("readMessages").isEmpty());
        // The settle lets reading finish while no callback is registered, so the messages must be
        // held.
        Looping.settle();

        Messages messages = new Messages();
        Galnofen.addCallback(messages);
        // Adding the callback delivers the held messages. Their order is not fixed, so they are
        // compared as a set.
        Looping.until(() -> messages.heard.size() == 2);
        assertEquals(Set.of("coin 5 gift", "sword 1 "), Set.copyOf(messages.heard));
    }

    @Test
    public void theStoreIsReadyOnceTheStoresSkuMappingsLoad() throws Exception {
        // An empty googleiap block has no mappings, and a lifecycle callback hears the current
        // state as soon as it is added.
        boot("{" + STORE + ",\"googleiap\":{}}");
        Readiness readiness = new Readiness();
        Galnofen.addCallback(readiness);
        assertEquals(List.of("not ready"), readiness.heard);

        // The server's envars change first, then `getEnvars` fetches them, which makes the store
        // ready.
        ApiServer.updateEnvars("googleiap", new JSONObject("{\"sku\":{\"mappings\":" + SKUS + "}}"));
        Galnofen.executeApi("getEnvars", null);
        Looping.until(() -> readiness.heard.size() == 2);
        assertEquals("ready", readiness.heard.get(1));
    }

    @Test
    public void requestPurchaseMethodStartsAPurchase() throws Exception {
        boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        // The server pushes an smi method that wraps `requestPurchase` for `sword`, and
        // `readMessages` pulls it. No payment is armed, so the purchase ends cancelled.
        ApiServer.push(new JSONObject("{\"method\":\"smi\",\"params\":{\"method\":\"requestPurchase\",\"params\":{\"packageId\":\"sword\"}}}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> app.heard.contains("cancel sword"));
        assertEquals("sword", lastParams("iapBeginTx").getString("appSku"));
    }

    @Test
    public void failedEndAndAckOfAPurchaseFailItWithoutAnError() throws Exception {
        ActivityController<HostGameActivity> game = boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        // Both end and acknowledge fail with SERVER_ERROR, each echoing its request params.
        for (String method : new String[] {"iapEndTx", "iapAckEndTx"}) {
            ApiServer.handle(method, request -> {
                throw new ApiServer.Failure("SERVER_ERROR", "DOWN", false).with(request.getJSONObject("params"));
            });
        }
        PlayBillingService.payNextPurchase();
        VirtualStore.purchase("sword", game.get());
        Looping.until(() -> ApiServer.requests("iapAckEndTx").size() == 1);
        Looping.settle();
        // The purchase still fails with "verification failed", and no NullPointerException is
        // logged along the way.
        assertTrue(app.heard.toString(), app.heard.get(0).endsWith("verification failed"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> String.valueOf(item.msg).contains("NullPointerException")));
    }

    @Test
    public void withoutBillingASubscriptionCheckAndAPurchaseFailAtOnce() throws Exception {
        // `Sdk.boot` directly, skipping `PlayBillingService.install`, so billing setup never
        // finishes.
        ActivityController<HostGameActivity> game = Sdk.boot(ENVARS);
        Heard app = new Heard();
        Galnofen.addCallback(app);
        VirtualStore.checkSubscriptions();
        Looping.until(() -> app.heard.size() == 1);
        VirtualStore.purchase("coins", game.get());
        Looping.until(() -> app.heard.size() == 2);
        assertTrue(app.heard.get(0), app.heard.get(0).matches("subscriptions failed .*setup not finished"));
        assertTrue(app.heard.get(1), app.heard.get(1).matches("fail coins .*setup not finished"));
    }

    @Test
    public void aPackageKeepsItsCargoThroughSerialization() throws Exception {
        ProductPackage pack = new ProductPackage("coins", new ArrayList<>(), "100 coins", null, "0.99", null, 1, 0,
                new JSONObject().put("gift", true));
        pack.setAppStoreInfo(new AppStoreInfo(new JSONObject().put("price", 0.99)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(pack);
        // A Java serialization round trip must keep the cargo JSON readable.
        ProductPackage copy = (ProductPackage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.getCargo().getBoolean("gift"));
    }
}
