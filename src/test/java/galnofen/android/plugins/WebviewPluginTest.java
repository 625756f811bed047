/*
 * Robolectric tests for the webview family of takeovers. These include inline GET and POST pages,
 * the external browser, the aarki URL format, API mode where the server names the page, and the
 * page's own galnofen+hmi commands. Envars keys of the form webview:name define takeovers loaded
 * under that name. TakeoverRecorder records each takeover's events and the WebView it showed, and
 * ShadowPostingWebView exposes the URL, headers and POST data that were loaded.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standin.ApiServer;
import standin.ShadowPostingWebView;
import standin.WebviewPages;
import testutil.Sdk;
import testutil.TakeoverRecorder;

@RunWith(RobolectricTestRunner.class)
public class WebviewPluginTest {
    /**
     * The value expected wherever the envars use {packageName}.
     */
    private static final String PACKAGE = "com.velnorix.lewangameplugin";

    @After
    public void tearDown() {
        Sdk.purge();
    }

    @Test
    public void inlinePagesLoadByGetWithHeadersOrByPostAndTheBrowserOpensOutside() throws Exception {
        // {packageName} fills the URL, header and payload templates. extraParams are appended to
        // the URL, and %s in the aarki URL takes its appId.
        Activity game = Sdk.boot("{\"webview\":{\"baseUrl\":\"" + WebviewPages.url("promo") + "?app={packageName}\","
                + "\"headers\":{\"X-Player\":\"{packageName}\"},\"rewards\":{\"extraParams\":{\"ref\":\"game\"}}},"
                + "\"webview:form\":{\"method\":\"POST\",\"baseUrl\":\"" + WebviewPages.url("form") + "\",\"payload\":\"app={packageName}\"},"
                + "\"webview:browser\":{\"externalBrowser\":true,\"history\":false,\"baseUrl\":\"" + WebviewPages.url("news") + "\"},"
                + "\"aarki\":{\"appId\":\"a1\",\"baseUrl\":\"" + WebviewPages.url("aarki") + "?src=%s\"}}").get();
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);

        Takeovers.loadTakeover("webview", null, null, game);
        takeovers.expect("start", "load");
        ShadowPostingWebView page = Shadow.extract(takeovers.webView());
        // The template query keeps app=PACKAGE, and the extra ref=game is appended after it with
        // "&".
        assertEquals(WebviewPages.url("promo") + "?app=" + PACKAGE + "&ref=game", page.getLastLoadedUrl());
        assertEquals(Map.of("X-Player", PACKAGE), page.getLastAdditionalHttpHeaders());

        Takeovers.loadTakeover("form", null, null, game);
        takeovers.expect("start", "load");
        page = Shadow.extract(takeovers.webView());
        assertEquals(WebviewPages.url("form"), page.getLastPostedUrl());
        assertEquals("app=" + PACKAGE, new String(page.getLastPostData(), StandardCharsets.UTF_8));

        Takeovers.loadTakeover("aarki", "offerwall(video)", null, game);
        takeovers.expect("start", "load");
        // %s becomes a1, and the type in parentheses of "offerwall(video)" is appended as
        // offer_type=video.
        assertEquals(WebviewPages.url("aarki") + "?src=a1&offer_type=video",
                ((ShadowPostingWebView) Shadow.extract(takeovers.webView())).getLastLoadedUrl());

        // Clearing the started activities ensures the next one read is the browser intent.
        shadowOf(game).clearNextStartedActivities();
        Takeovers.loadTakeover("browser", null, null, game);
        // The external browser gets no view of its own, so the takeover is dismissed as soon as it
        // loads.
        takeovers.expect("start", "load", "dismiss", "end");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WebviewPages.url("news"), browser.getDataString());
        // "history":false sets FLAG_ACTIVITY_NO_HISTORY on the browser intent.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void apiModeShowsThePageTheServerNamesAndFailsWhenItHasNone() throws Exception {
        WebviewPages.serve("getPromo");
        Activity game = Sdk.boot("{\"webview\":{\"apiMode\":true,\"method\":\"getPromo\",\"params\":{\"slot\":\"main\"}},"
                + "\"webview:retired\":{\"apiMode\":true,\"method\":\"getPromo\",\"params\":{\"page\":\"retired\"}}}").get();
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        // Each plugin name is paired with the API method it calls; webview calls the method from
        // its envars.
        String[][] family = {{"featured", "getFeatured"}, {"moreapps", "getMoreApps"}, {"offerwall", "getOfferwall"},
                {"customersupport", "getUserFeedbackPage"}, {"webview", "getPromo"}};
        for (String[] plugin : family) {
            Takeovers.loadTakeover(plugin[0], null, null, game);
            takeovers.expect("start", "load");
            JSONObject sent = ApiServer.requests(plugin[1]).get(0).getJSONObject("params");
            assertEquals(WebviewPages.url(plugin[1]), ((ShadowPostingWebView) Shadow.extract(takeovers.webView())).getLastLoadedUrl());
            Intent shown = shadowOf(game).getNextStartedActivity();
            // The webviewId sent to the server is the request id carried by the shown activity's
            // intent.
            assertEquals(sent.getString("webviewId"), shown.getStringExtra(GalnofenActivity.GALNOFEN_REQUEST_ID_KEY));
        }
        assertEquals("main", ApiServer.requests("getPromo").get(0).getJSONObject("params").getString("slot"));

        // retired calls the same method with different params, and it fails because the server
        // names no page for it.
        Takeovers.loadTakeover("retired", null, null, game);
        takeovers.expect("start", "fail", "end");
    }

    @Test
    public void afterARebootThePageSetsItsStyleAndDismissesItself() throws Exception {
        // Booting, purging and booting again tests a page shown after a reboot.
        Sdk.boot(null);
        Sdk.purge();
        Activity game = Sdk.boot(null).get();
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        Takeovers.loadTakeover("offerwall", null, null, game);
        takeovers.expect("start", "load");
        GalnofenActivity screen = Robolectric.buildActivity(GalnofenActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView page = takeovers.webView();
        assertTrue(page.isVerticalScrollBarEnabled());

        // A setStyle command is taken over by the client, and scrollable=false turns off the
        // vertical scroll bar.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "galnofen+hmi://setStyle?scrollable=false"));
        assertFalse(page.isVerticalScrollBarEnabled());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "galnofen+hmi://dismiss");
        takeovers.expect("dismiss", "end");
        assertTrue(screen.isFinishing());
    }
}
