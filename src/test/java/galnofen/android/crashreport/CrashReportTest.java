/*
 * Checks that a crash in one run is detected when the SDK boots again. crashAndReboot boots, lets
 * a thread die with an uncaught exception, purges and boots again. The JVM default
 * uncaught-exception handler is cleared before each test and restored after, so any handler set
 * during boot starts from none and does not outlive the test. One test checks the crash callback
 * reaches only the first listener added. The other checks that CrashManager got one report with
 * the configured app id and that no crash files were left.
 */
package galnofen.android.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.Galnofen;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.Sdk;

/** The crash report and HockeyApp plugins: a crash on one run is known on the next. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private Thread.UncaughtExceptionHandler found;

    public static class Crashes implements CrashReportCallback {
        /**
         * Counts calls so the test can tell one report from none or several.
         */
        final AtomicInteger heard = new AtomicInteger();

        public void onPreviousCrashDetect() { heard.incrementAndGet(); }
    }

    /** Starts each test with no default handler and leaves the JVM's as it was. */
    @Before
    public void setUp() {
        found = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void tearDown() {
        Sdk.purge();
        Thread.setDefaultUncaughtExceptionHandler(found);
    }

    /** Boots, crashes a thread, then boots again as the app's next run does. */
    private static void crashAndReboot(String message) throws InterruptedException {
        Sdk.boot(null);
        Thread crashing = new Thread(() -> {
            // Left uncaught so it reaches the default uncaught-exception handler, the only path by
            // which this crash is seen.
            throw new IllegalStateException(message);
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so join returns
        // only after the crash has been handled.
        crashing.join();
        // Purging and booting again plays the app's next launch, when the crash from the previous
        // run is read.
        Sdk.purge();
        Sdk.boot(null);
    }

    @Test
    public void aCrashIsReportedOnceToTheNextRunsCallback() throws Exception {
        crashAndReboot("crash report");
        Crashes first = new Crashes();
        Crashes second = new Crashes();
        Galnofen.addCallback(first);
        Galnofen.addCallback(second);
        // Only the first callback added hears the crash, and the second, added right after, hears
        // nothing, so the report goes out once and not to every listener.
        assertEquals(1, first.heard.get());
        assertEquals(0, second.heard.get());
    }

    @Test
    public void hockeyAppGetsTheCrashWithTheAppIdOnTheNextRun() throws Exception {
        // Counting from the size before keeps reports from other tests out of the check.
        int before = CrashManager.received().size();
        crashAndReboot("hockeyapp");
        List<CrashManager.Report> received = CrashManager.received();
        assertEquals(before + 1, received.size());
        CrashManager.Report report = received.get(before);
        assertEquals("host-game-hockeyapp", report.appIdentifier);
        assertTrue(report.stackTrace.contains("IllegalStateException: hockeyapp"));
        // No files left under Constants.FILES_PATH shows the stored crash was removed once it was
        // handed on.
        assertEquals(0, new File(Constants.FILES_PATH).listFiles().length);
    }
}
