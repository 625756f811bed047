/*
 * Drives banner loads on each ad network against a booted game activity, and then the mediation
 * that the shop app event triggers. Banners answers onBannerAdInit with its current size and logs
 * each callback. expect waits for that many events, checks their exact order and clears the log,
 * so the next load starts empty. The static noFill flags on the network classes make those
 * networks return no banner, and tearDown resets all four so that later tests get banners again.
 */
package galnofen.android.bannerad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAds;
import com.google.ads.AdView;
import com.mopub.mobileads.MoPubView;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    /** The app's banner callback: answers init with its banner size and records the course. */
    public static class Banners implements BannerAdCallback {
        final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * Read during init, so setting it before a load picks the size that the network must
         * serve.
         */
        volatile BannerSize size = BannerSize.Size320x50;
        volatile View view;
        volatile GalnofenException failure;

        public void onBannerAdInit(BannerAdEvent event) {
            event.setBannerSize(size);
            heard.add("init");
        }

        public void onBannerAdLoad(BannerAdEvent event, BannerAdResponse response) {
            view = response.getBannerAdView();
            heard.add("load");
        }

        public void onBannerAdFail(BannerAdEvent event, GalnofenException exception) {
            failure = exception;
            heard.add("fail");
        }

        public void onBannerAdDismiss(BannerAdEvent event) {
            heard.add("dismiss");
        }

        /**
         * Waits for at least as many events as expected; an extra event that arrives in time makes
         * the comparison fail.
         */
        void expect(String... course) {
            Looping.until(() -> heard.size() >= course.length);
            assertEquals(List.of(course), new ArrayList<>(heard));
            heard.clear();
        }
    }

    @After
    public void tearDown() {
        Sdk.purge();
        AdView.noFill = false;
        MoPubView.noFill = false;
        FlurryAds.noFill = false;
        TapjoyConnect.noFill = false;
    }

    @Test
    public void eachNetworkLoadsItsBannerAndTheMediationFallsThroughUntilNoneIsLeft() throws Exception {
        String mediation = "{\"admob\":1,\"mopub\":1,\"flurry:bannerAd(top)\":1,\"tapjoy\":1}";
        // The envars give each network its ids and map the shop event to a loadBannerAd call that
        // carries the mediation string, quoted as JSON.
        Activity game = Sdk.boot("{\"admob\":{\"appId\":\"pub-1\"},\"mopub\":{\"bannerAds\":{\"adUnitId\":{\"320x50\":\"unit-320\"}}},"
                + "\"flurry\":{\"apiKey\":\"flurry-key\"},\"tapjoy\":{\"appId\":\"tj-app\",\"appSecret\":\"tj-secret\"},"
                + "\"appevent\":{\"logSize\":0,\"events\":{\"shop\":[{\"method\":\"loadBannerAd\",\"params\":{\"mediation\":"
                + JSONObject.quote(mediation) + "}}]}}}").get();
        Banners banners = new Banners();
        Galnofen.addCallback(banners);

        BannerAds.loadBannerAd("admob", null, game);
        banners.expect("init", "load");
        assertTrue(banners.view instanceof AdView);
        BannerAds.loadBannerAd("mopub", null, game);
        banners.expect("init", "load");
        assertTrue(banners.view instanceof MoPubView);
        BannerAds.loadBannerAd("tapjoy", null, game);
        banners.expect("init", "load");
        // The Tapjoy banner is checked by its minimum height of 50, which matches Size320x50.
        assertEquals(50, banners.view.getMinimumHeight());

        // MoPub has no ad unit for the large banner.
        banners.size = BannerSize.Size720x120;
        // The mopub config only has a 320x50 ad unit, so a 720x120 request fails after init with
        // the plugin's parsing error.
        BannerAds.loadBannerAd("mopub", null, game);
        banners.expect("init", "fail");
        assertEquals("[MopubPlugin] Json Parsing Error", banners.failure.getMessage());

        banners.size = BannerSize.Size320x50;
        // With the admob, mopub and tapjoy classes set to no fill, the shop mediation falls
        // through to flurry, whose banner arrives as a FrameLayout with one child.
        AdView.noFill = true;
        MoPubView.noFill = true;
        TapjoyConnect.noFill = true;
        AppEvents.report("shop", game);
        banners.expect("init", "load");
        assertEquals(FrameLayout.class, banners.view.getClass());
        assertEquals(1, ((ViewGroup) banners.view).getChildCount());

        // Once flurry has no fill as well, no network is left, and the course ends in fail with
        // the generic loading error.
        FlurryAds.noFill = true;
        AppEvents.report("shop", game);
        banners.expect("init", "fail");
        assertEquals("Error loading ads", banners.failure.getMessage());
    }
}
