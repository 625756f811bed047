/*
 * Robolectric tests for LewanPluginActivity, which either opens the game activity named by GAME
 * and finishes, or shows a promo screen asking for the BOX package. setUp resets StartAdServer's
 * start_ad value, failure flag and last query so each test sets only what it needs. The tests
 * cover an installed box opening the game at once, start_ad 1 opening it and other answers or
 * failures keeping the promo, the install button copying the bundled APK into the cache and
 * starting the installer, and a later package-added broadcast for BOX opening the game on the next
 * resume. The helpers reach views by child index, so they break if the layout order changes.
 */
package com.velnorix.gameplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StartAdServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class LewanPluginActivityTest {
    /**
     * Package whose presence on the device decides between opening the game and showing the promo.
     */
    private static final String BOX = "com.upgadata.up7723";
    /**
     * Class name expected in the component of the intent that opens the game.
     */
    private static final String GAME = "standin.HostGameActivity";

    @Before
    public void setUp() {
        StartAdServer.start();
        // These StartAdServer fields are static and survive between tests, so each one is reset
        // before every test.
        StartAdServer.startAd = 0;
        StartAdServer.failing = false;
        StartAdServer.lastQuery = null;
    }

    /**
     * setup drives the activity through create, start and resume, so its first decision has been
     * made when the controller returns.
     */
    private static ActivityController<LewanPluginActivity> launch() {
        return Robolectric.buildActivity(LewanPluginActivity.class).setup();
    }

    private static void installBox() {
        PackageInfo box = new PackageInfo();
        box.packageName = BOX;
        // Registering a PackageInfo in the shadow package manager is enough for the activity to
        // see BOX as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /**
     * Both conditions are required: the activity must start GAME and also finish itself. The
     * intent is consumed, so a second call returns false.
     */
    private static boolean opened(LewanPluginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && GAME.equals(next.getComponent().getClassName()) && activity.isFinishing();
    }

    /** The promo screen: the content layout that initView adds over the loading text. */
    private static RelativeLayout content(LewanPluginActivity activity) {
        // Child 0 of the content frame is the loading text and child 1 is the promo layout added
        // over it.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        return (RelativeLayout) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    /** The promo screen's bottom bar, whose last child is the install button. */
    private static ViewGroup bottomBar(LewanPluginActivity activity) {
        // Child 2 of the promo layout is the bottom bar, whose child 2 (the last of three) is the
        // install button.
        return (ViewGroup) content(activity).getChildAt(2);
    }

    @Test
    public void promoScreenShowsInBothOrientationsWhileTheBoxIsAbsent() {
        LewanPluginActivity portrait = launch().get();
        assertFalse(portrait.isFinishing());
        // Three children in portrait; the same index 2 is then used for the install button in
        // landscape.
        assertEquals(3, bottomBar(portrait).getChildCount());
        // Portrait stacks the two ad images in a RelativeLayout, landscape lines them up.
        assertTrue(content(portrait).getChildAt(1) instanceof RelativeLayout);

        // The qualifier change applies to activities built afterwards, so the second launch
        // inflates the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        LewanPluginActivity landscape = launch().get();
        assertFalse(landscape.isFinishing());
        assertTrue(content(landscape).getChildAt(1) instanceof LinearLayout);
        // The landscape install button gets a background drawable.
        assertNotNull(((ImageView) bottomBar(landscape).getChildAt(2)).getBackground());
    }

    @Test
    public void installedBoxOpensTheConfiguredGameAtOnce() {
        installBox();
        LewanPluginActivity activity = launch().get();
        assertTrue(opened(activity));
    }

    @Test
    public void startAdOneOpensTheGameOtherValuesAndFailuresKeepThePromo() {
        StartAdServer.startAd = 1;
        LewanPluginActivity activity = launch().get();
        // The server answer arrives asynchronously, so the test polls until the game opens. The
        // query then carries a 32-character uppercase hex imei and the app's package name under
        // "p".
        Looping.until(() -> opened(activity));
        assertTrue(StartAdServer.lastQuery.get("imei").matches("[0-9A-F]{32}"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), StartAdServer.lastQuery.get("p"));

        StartAdServer.startAd = 0;
        StartAdServer.lastQuery = null;
        LewanPluginActivity promo = launch().get();
        // start_ad 0 keeps the one promo screen over the loading text.
        ViewGroup frame = (ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
        Looping.until(() -> StartAdServer.lastQuery != null);
        // settle lets the activity finish handling the answer before the child count is read.
        Looping.settle();
        assertEquals(2, frame.getChildCount());
        assertFalse(promo.isFinishing());

        StartAdServer.failing = true;
        StartAdServer.lastQuery = null;
        LewanPluginActivity failed = launch().get();
        Looping.until(() -> StartAdServer.lastQuery != null);
        Looping.settle();
        assertFalse(failed.isFinishing());
        // peekNextStartedActivity leaves the queue untouched; null means the failed request
        // started nothing.
        assertNull(shadowOf(failed).peekNextStartedActivity());
    }

    @Test
    public void installButtonCopiesTheBundledApkAndStartsTheInstaller() throws Exception {
        LewanPluginActivity activity = launch().get();
        View button = bottomBar(activity).getChildAt(2);
        button.performClick();
        // The copy and the installer start happen asynchronously, so the test waits for the
        // started intent.
        Looping.until(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The APK is written to temp_dt.apk in the cache directory and must match the bundled
        // asset byte for byte.
        assertEquals(new File(activity.getCacheDir(), "temp_dt.apk"), apk);
        try (InputStream bundled = activity.getAssets().open("temp_dt/7723box_pjz.apk")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void boxInstalledLaterOpensTheGameOnTheNextResume() {
        ActivityController<LewanPluginActivity> controller = launch();
        Application app = RuntimeEnvironment.getApplication();

        // A broadcast for an unrelated package must not open the game. The always-true wait only
        // gives the queued broadcast a turn before the pause and resume.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        Looping.until(() -> true);
        // The game opens only after a resume, so pause and resume are driven explicitly after each
        // broadcast.
        controller.pause().resume();
        assertFalse(opened(controller.get()));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BOX)));
        Looping.until(() -> true);
        controller.pause().resume();
        assertTrue(opened(controller.get()));
    }
}
