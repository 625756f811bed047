/*
 * Checks three pieces of the ad SDK in isolation: AdAnimator's two-stage animations on IMAdView,
 * AdRequestCallback's turning of result codes into handler messages and metric logs, and
 * IMBrowserActivity's forward button. JUnit builds a new test object for each test, so each test
 * gets its own IMAdView in the view field.
 */
package com.inmobi.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.androidsdk.impl.AdException;
import com.inmobi.androidsdk.impl.anim.Rotate3dAnimation;
import com.inmobi.androidsdk.impl.anim.Rotate3dAnimationVert;
import com.inmobi.androidsdk.impl.net.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InMobiFragmentsTest {
    private final IMAdView view = new IMAdView(RuntimeEnvironment.getApplication());

    @Test
    public void animatorStoresBothStagesAndStartsTheFirst() {
        AdAnimator animator = new AdAnimator(view, null);
        animator.applyAnimation(IMAdView.AnimationType.ANIMATION_ALPHA);
        assertTrue(view.firstAnimation instanceof AlphaAnimation);
        // Alpha uses a 1000 ms first stage and a 500 ms second stage. The first stage being the
        // view's current animation shows it was set on the view.
        assertEquals(1000, view.firstAnimation.getDuration());
        assertEquals(500, view.secondAnimation.getDuration());
        assertSame(view.firstAnimation, view.getAnimation());

        animator.applyAnimation(IMAdView.AnimationType.ROTATE_HORIZONTAL_AXIS);
        // This compares exact classes, so any subclass of Rotate3dAnimation would fail here,
        // unlike the instanceof checks for the vertical axis.
        assertEquals(Rotate3dAnimation.class, view.firstAnimation.getClass());
        assertEquals(Rotate3dAnimation.class, view.secondAnimation.getClass());
        assertSame(view.firstAnimation, view.getAnimation());

        animator.applyAnimation(IMAdView.AnimationType.ROTATE_VERTICAL_AXIS);
        assertTrue(view.firstAnimation instanceof Rotate3dAnimationVert);
        assertTrue(view.secondAnimation instanceof Rotate3dAnimationVert);
    }

    @Test
    public void requestResultBecomesTheViewsSuccessOrErrorMessage() throws Exception {
        List<Message> messages = new ArrayList<>();
        // Each message is copied with Message.obtain, because the looper recycles a message once
        // it is handled, which clears its fields.
        view.handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));
        // Turns metrics on and sets a start time, so error results are logged under the
        // InMobiMetrics tag.
        view.metricsEnabled = true;
        view.requestStartTime = System.currentTimeMillis();
        AdRequestCallback callback = new AdRequestCallback(view);
        callback.notifyResult(0, new Response("<p>ad</p>", "imp-1"));
        callback.notifyResult(1, new AdException(IMAdRequest.ErrorCode.NO_FILL, "imp-2", 204));
        callback.notifyResult(1, IMAdRequest.ErrorCode.NETWORK_ERROR);
        callback.notifyResult(2, null);
        // Messages are delivered only once the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("<p>ad</p>", view.adResponse);
        assertEquals("imp-1", view.impressionId);
        assertEquals(3, messages.size());
        // The success message has what 109, and the AdException message has 110 and carries the
        // exception's error code; the third message's what is not checked.
        assertEquals(109, messages.get(0).what);
        assertEquals(110, messages.get(1).what);
        assertEquals(IMAdRequest.ErrorCode.NO_FILL, messages.get(1).obj);
        assertEquals(IMAdRequest.ErrorCode.NETWORK_ERROR, messages.get(2).obj);
        List<ShadowLog.LogItem> metrics = ShadowLog.getLogsForTag("InMobiMetrics");
        // Only the two errors log metrics and the success logs none. Each line is a prefix word, a
        // space, then JSON.
        assertEquals(2, metrics.size());
        JSONObject response = new JSONObject(metrics.get(0).msg.substring("RESPONSE_ERROR ".length()));
        assertEquals("imp-2", response.getString("ad"));
        // The AdException's impression id and status 204 become ad and m. The bare network error
        // has no status and logs m as -1.
        assertEquals(204, response.getInt("m"));
        JSONObject connect = new JSONObject(metrics.get(1).msg.substring("CONNECT_ERROR ".length()));
        assertEquals(-1, connect.getInt("m"));
    }

    @Test
    public void browserForwardButtonFollowsTheHistory() {
        // The URL of the VIEW intent is what the browser loads first.
        IMBrowserActivity activity = Robolectric.buildActivity(IMBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://landing.example/"))).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("http://landing.example/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The shadow WebView loads nothing and calls no client, so the test sends page events to
        // the client by hand.
        client.onPageStarted(web, "http://landing.example/", null);
        assertFalse(activity.forwardButton.isEnabled());
        shadowOf(web).pushEntryToHistory("http://landing.example/");
        shadowOf(web).pushEntryToHistory("http://landing.example/next");
        web.goBack();
        client.onPageFinished(web, "http://landing.example/");
        // After goBack over the two pushed entries, one page lies ahead, so forward is enabled.
        // After goForward, none does, so it is disabled again.
        assertTrue(activity.forwardButton.isEnabled());
        web.goForward();
        client.onPageFinished(web, "http://landing.example/next");
        assertFalse(activity.forwardButton.isEnabled());
    }
}
