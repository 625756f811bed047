/*
 * Checks that an install referrer stored before the first boot is sent to the server exactly once.
 * The test waits for one setInstallReferrer request, checks its referrer param, then lets pending
 * work run and confirms no second request followed.
 */
package galnofen.android.installationtracking;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class InstallationTrackerTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    @Test
    public void theStoredReferrerIsSentOnceToTheServer() throws Exception {
        // The install referrer broadcast comes before the game first opens.
        Sdk.referral("utm_source=shop&utm_medium=banner");
        Sdk.boot(null);
        // The tracker's first run comes 5 s after boot.
        Looping.until(() -> ApiServer.requests("setInstallReferrer").size() == 1);
        JSONObject params = ApiServer.requests("setInstallReferrer").get(0).getJSONObject("params");
        assertEquals("utm_source=shop&utm_medium=banner", params.getString("referrer"));
        // Settling lets any later scheduled runs happen, so a repeated send would show in the
        // count below.
        Looping.settle();
        assertEquals(1, ApiServer.requests("setInstallReferrer").size());
    }
}
