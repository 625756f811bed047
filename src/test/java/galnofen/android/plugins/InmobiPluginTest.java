package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import galnofen.android.installationtracking.google.Receiver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class InmobiPluginTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void initialisesWithTheAppIdLogLevelAndGoalThenPassesTheEncodedReferrer() {
        new Receiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=im&utm_medium=ad"));
        Sdk.boot("{\"inmobi\":{\"appId\":\"inmobi-test-app\",\"debug\":true}}");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(List.of("initialized for " + pkg + " with app id inmobi-test-app", "log level DEBUG"), logged("InMobi"));
        assertEquals(List.of("download goal reported"), logged("IMAdTracker"));

        // The install tracker's first run, 5 s after boot, hands the stored referrer on.
        Looping.until(() -> logged("IMAdTracker").size() == 2);
        assertEquals("referrer for " + pkg + ": utm_source%3Dim%26utm_medium%3Dad", logged("IMAdTracker").get(1));
        // The tracker then reports the install to the API server; its reply must come before the purge, else the
        // tracker's static in-flight flag stays set and drops the later tests' referrals.
        Looping.until(() -> ApiServer.requests("setInstallReferrer").size() == 1);
        Looping.settle();
    }
}
