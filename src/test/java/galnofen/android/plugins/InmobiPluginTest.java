/*
 * A Robolectric test that boots the SDK with InMobi envars and a stored referral, then reads the
 * InMobi and IMAdTracker log tags. The checks cover initialisation, the debug log level, the
 * download goal, and the referrer that is handed on once the install tracker runs.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Logs;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class InmobiPluginTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    @Test
    public void initialisesWithTheAppIdLogLevelAndGoalThenPassesTheEncodedReferrer() {
        Sdk.referral("utm_source=im&utm_medium=ad");
        Sdk.boot("{\"inmobi\":{\"appId\":\"inmobi-test-app\",\"debug\":true}}");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(List.of("initialized for " + pkg + " with app id inmobi-test-app", "log level DEBUG"), Logs.lines("InMobi"));
        assertEquals(List.of("download goal reported"), Logs.lines("IMAdTracker"));

        // The install tracker's first run, 5 s after boot, hands the stored referrer on.
        Looping.until(() -> Logs.lines("IMAdTracker").size() == 2);
        // The referrer is URL-encoded, with "=" as %3D and "&" as %26, so
        // utm_source=im&utm_medium=ad becomes utm_source%3Dim%26utm_medium%3Dad.
        assertEquals("referrer for " + pkg + ": utm_source%3Dim%26utm_medium%3Dad", Logs.lines("IMAdTracker").get(1));
    }
}
