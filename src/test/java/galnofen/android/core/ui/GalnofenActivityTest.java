/*
 * Drives a GalnofenActivity under Robolectric from start to close. Metadata starts the activity
 * from the application context, and the recorded intent is built into a real activity. A handler
 * on the "sys" channel records what the activity reports. Close requests go through the callback
 * center's system-channel proxy, and only the one whose id matches the shown view finishes the
 * activity.
 */
package galnofen.android.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.Galnofen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class GalnofenActivityTest {

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so each test boots from the state Sdk.purge leaves.
        Sdk.purge();
    }

    /** The handler of the full-screen views, listening on the system channel. */
    public static class Handler implements GalnofenActivityHandlerCallback {
        /**
         * Each callback appends "event id", so the final assertion checks both the order of events
         * and which ids were reported.
         */
        final List<String> heard = new ArrayList<>();

        public void onGalnofenActivityBackPressed(String id) { heard.add("back " + id); }
        public void onGalnofenActivityFail(String id, Exception e) { heard.add("fail " + id); }
        public void onGalnofenActivityRelease(String id) { heard.add("release " + id); }
    }

    @Test
    public void opensWithItsMetadataReportsBackPressAndClosesOnRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Sdk.boot(null);
        Handler handler = new Handler();
        // Registered on "sys", the channel the test later reaches through
        // getCallbackOnSystemChannel.
        Galnofen.addCallback(handler, "sys");
        TextView offer = new TextView(app);
        offer.setText("Offer");
        GalnofenActivityMetadata metadata = new GalnofenActivityMetadata("offer-1");
        metadata.setView(offer);
        metadata.setIntentFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        metadata.startActivity(app);

        // Robolectric records the launch instead of running it, so the recorded intent is what
        // carries the metadata into the activity built below.
        Intent started = shadowOf(app).getNextStartedActivity();
        GalnofenActivity activity = Robolectric.buildActivity(GalnofenActivity.class, started).setup().get();
        // The lookup uses the tag "offer-1", the metadata's id, so it passes only if the given
        // view sits in the decor view under that id.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("offer-1"));
        activity.onBackPressed();
        // This close names "offer-2", which never matches the shown "offer-1", so the activity
        // must stay open.
        Galnofen.getInstance().getGalnofenServices().getCallbackCenter()
                .<GalnofenActivityCallback>getCallbackOnSystemChannel(GalnofenActivityCallback.class).onRequestClose("offer-2");
        // The condition already holds, so the call is there only for the looper work it lets run
        // before isFinishing is checked.
        Looping.until(() -> true);
        assertFalse(activity.isFinishing());
        Galnofen.getInstance().getGalnofenServices().getCallbackCenter()
                .<GalnofenActivityCallback>getCallbackOnSystemChannel(GalnofenActivityCallback.class).onRequestClose("offer-1");
        Looping.until(() -> true);
        assertTrue(activity.isFinishing());

        // The expected list shows that this second activity, built from the same intent after the
        // first closed, reports fail for offer-1. The list also shows that the matching close
        // produced no release event for this handler.
        Robolectric.buildActivity(GalnofenActivity.class, started).setup();
        assertEquals(List.of("back offer-1", "fail offer-1"), handler.heard);
    }
}
