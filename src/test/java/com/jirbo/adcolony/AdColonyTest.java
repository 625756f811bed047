/*
 * Each test configures the SDK for zone1, shows an ad, opens the resulting video activity by hand,
 * and plays it by advancing the main looper. setUp gives / 100,000 free blocks and makes every
 * media source 3000 ms long, so four seconds of looper time always play a video to its end.
 * tearDown ends the SDK session so its static state does not carry into the next test.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import standin.AdColonyServer;
import testutil.Looping;

/**
 * What the plugin's test (AdcolonyPluginTest) does not reach, through the SDK's public calls in a host
 * activity against the stand-in ad servers: failed reports, the skip dialog and the tablet video.
 */
@RunWith(RobolectricTestRunner.class)
public class AdColonyTest {
    private static final String ZONE = "zone1";
    private ActivityController<Activity> host;

    @Before
    public void setUp() {
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AdColonyServer.start();
        AdColonyServer.zones.put(ZONE, 1);
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        AdColonyState.end();
    }

    private void configure(String appInfo) {
        AdColony.configure(host.get(), appInfo, "app1", ZONE);
        // Waits until a fresh AdColonyVideoAd for the zone reports ready before any test shows
        // one.
        Looping.until(() -> new AdColonyVideoAd(ZONE).isReady());
    }

    /** Opens the video activity that the ad started, once the request and start reports went out. */
    private ActivityController<? extends AdColonyVideo> open(Class<? extends AdColonyVideo> type) {
        // Robolectric records started activities without launching them, so the test takes the
        // intent and builds the activity itself.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Waits for pending reports to finish before the video starts, so the tracking assertions
        // see them.
        Looping.until(() -> !ReportingManager.submitting_entries);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void back(AdColonyVideo video) {
        // Sends only a Back key-down, straight to the video's own handler.
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void failedReportsStayQueuedAndGoWithTheNextOnes() throws Exception {
        configure("version:1.2,store:google");
        AdColonyServer.failing = true;
        assertTrue(new AdColonyVideoAd(ZONE).show(null));
        ActivityController<? extends AdColonyVideo> video = open(AdColonyFullscreen.class);
        assertTrue(AdColonyServer.tracking.containsAll(List.of("acVidRequestTrack failed", "acVidStartTrack failed")));
        // With the server failing, the request and start reports are marked failed, and the start
        // report stays saved in reporting.properties.
        assertTrue(JSON.load("reporting.properties").contains("start"));

        AdColonyServer.failing = false;
        AdColonyServer.tracking.clear();
        playFor(4);
        // Four seconds pass the 3000 ms video, so the queued request and start reports go out
        // together with the impression report.
        Looping.until(() -> AdColonyServer.tracking.containsAll(List.of("acVidRequestTrack", "acVidStartTrack", "acVidImpressionTrack")));
        back(video.get());
    }

    @Test
    public void zoneSettingsPlaylistAndArrayGapsReadRight() {
        configure("version:1.2,store:google");
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ZONE);
        // With this app info, the zone does not auto-rotate.
        assertFalse(zone.shouldAutoRotate());

        // A playlist naming the zone's video once it reached its play cap gives no video.
        zone.properties.set("playlist", new JSON.JSArray().add(ZONE + "-ad"));
        zone.setCurPlays(zone.getMaxPlays());
        assertNull(zone.chooseVideo());

        JSON.JSArray times = new JSON.JSArray();
        times.set(1, "t");
        // Setting index 1 of an empty array fills index 0 with null, which toJSON writes as null.
        assertEquals("[null,\"t\"]", times.toJSON());
    }

    @Test
    public void backOnTheSkipDialogLetsTheVideoPlayOn() {
        configure("version:1.2,store:google,skippable");
        new AdColonyVideoAd(ZONE).showV4VC(null);
        ActivityController<? extends AdColonyVideo> controller = open(AdColonyFullscreen.class);
        AdColonyVideo video = controller.get();
        playFor(1);

        // Skip (top right corner) opens the "are you sure" dialog over the paused video; Back closes it.
        View overlay = video.video_overlay;
        // Presses at (width - 1, 1), the overlay's top-right pixel. Then 300 ms of looper time and
        // a draw pass before the dialog is checked.
        overlay.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, overlay.getWidth() - 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        overlay.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertNotNull(AdColonyVideoDialog.current);
        back(video);

        // Pausing and resuming after Back is expected to resume the video, which four more seconds
        // then play to its end, setting video_finished.
        controller.pause().resume();
        playFor(4);
        assertTrue(AdColonyVideo.video_finished);
        back(video);
    }

    /**
     * The xlarge-land qualifier gives a large landscape screen, on which the ad opens
     * AdColonyOverlay rather than AdColonyFullscreen.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletVideoKeepsItsShapeWhenScaled() {
        configure("version:1.2,store:google");
        new AdColonyVideoAd(ZONE).showV4VC(null);
        ActivityController<? extends AdColonyVideo> controller = open(AdColonyOverlay.class);
        AdColonyVideo video = controller.get();

        // A video measured at half the display in each direction is scaled by 2, to 90 % of the height.
        AdColonyVideo.video_width = video.display_width / 2;
        AdColonyVideo.video_height = video.display_height / 2;
        // Pause and resume make the video lay out again with the new sizes. Example: a 1280 x 800
        // display gives a 640 x 400 video, which is expected to be 720 high ((int)(400 x 2 x 0.9))
        // and 1280 wide.
        controller.pause().resume();
        assertEquals((int) (AdColonyVideo.video_height * 2 * 0.9), video.video_view.getLayoutParams().height);
        assertEquals(AdColonyVideo.video_width * 2, video.video_view.getLayoutParams().width);
        playFor(4);
        back(video);
    }
}
