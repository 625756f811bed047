/*
 * Drives a YiView banner through one cycle against BannerAdServer, waiting on the requests and
 * reports it records: the first request, the shown ad, a single view report, a click with an
 * install, a timed reload, a close, and a second view's request. setUp grants the phone-state
 * permission and fixes the device id, so every report can be matched on IMEI. setUp does not clear
 * the server's lists, so the test counts them before each step.
 */
package com.google.ads.internals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.ads.AddActivity;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BannerAdServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class YiViewTest {
    private static final String IMEI = "358240051111110";
    private Application app;

    @Before
    public void setUp() {
        BannerAdServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** The last request for ads, once there are more than `before`. */
    private static Map<String, String> request(int before) {
        // Waits for growth past before, then returns the newest request rather than the one at
        // index before, so a burst of requests yields its last.
        Looping.until(() -> BannerAdServer.requests.size() > before);
        return BannerAdServer.requests.get(BannerAdServer.requests.size() - 1);
    }

    private static void report(String type, int id) {
        // Only a report that matches the type, the id as text and the test's IMEI counts.
        Looping.until(() -> BannerAdServer.reports.stream().anyMatch(r -> r.get("type").equals(type)
                && r.get("id").equals(String.valueOf(id)) && r.get("imei").equals(IMEI)));
    }

    private static void touch(YiView view, float x, float y) {
        // Sends only ACTION_DOWN, at view coordinates; the view is expected to act on the press
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void showsAnAdReportsViewAndClickAndAsksAgainAfterClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Counted before the activity adds the banner, so request(requests) waits for the request
        // this step causes.
        int requests = BannerAdServer.requests.size();
        AddActivity.getInstance(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        YiView view = (YiView) content.getChildAt(0);
        Map<String, String> first = request(requests);
        assertEquals("get", first.get("type"));
        assertEquals("320", first.get("screenwidth"));
        assertEquals("02:00:00:00:00:00", first.get("mac"));
        Looping.until(view::hasShowAd);

        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        report("view", 1);
        // A redraw of the same ad reports no second view.
        long views = BannerAdServer.reports.stream().filter(r -> r.get("type").equals("view")).count();
        view.draw(canvas);
        Looping.settle();
        assertEquals(views, BannerAdServer.reports.stream().filter(r -> r.get("type").equals("view")).count());
        // 320 px wide, 53 high; the close button takes the top right 28 x 23.
        touch(view, 100, 40);
        // The press at (100, 40) lies outside the close area, which spans x 292 to 320 and y 0 to
        // 23, so it counts as a click on ad 1.
        report("click", 1);
        assertFalse(view.hasShowAd());
        // The tapped ad's id is kept in the "mySP" preferences as a JSON array under touchedid.
        assertEquals("{\"array\":[1]}", app.getSharedPreferences("mySP", 0).getString("touchedid", null));
        Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);

        requests = BannerAdServer.requests.size();
        // Advances the main looper by 899 seconds and runs the delayed tasks due by then, so the
        // reload comes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(899));
        Map<String, String> again = request(requests);
        assertEquals("getall", again.get("type"));
        assertEquals(app.getPackageName(), again.get("appname"));
        // The tapped ad is not offered again: the next one shown is the last of 2 and 3.
        Looping.until(view::hasShowAd);
        view.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
        report("view", 3);
        // (310, 10) lies inside the close area of x 292 to 320 and y 0 to 23, so this press hides
        // the ad.
        touch(view, 310, 10);
        assertFalse(view.hasShowAd());
        requests = BannerAdServer.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(899));
        // After a close, the same 899 seconds bring a further request; its content is not checked.
        request(requests);

        // A second banner view: the request carries the MAC once.
        new YiView(activity).sendRequest();
        // Waits past requests + 1, that is, beyond the one request seen just above, for the new
        // view's request.
        assertEquals("02:00:00:00:00:00", request(requests + 1).get("mac"));
    }
}
