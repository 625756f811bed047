/*
 * Posts one notification of each kind and reads them back by id from Robolectric's notification
 * manager. The kinds are a plain one built from ticker, title and txt, a rich one with a count and
 * a large icon fetched over HTTP, and a big-picture one with a summary line and a fetched image.
 * The images are real PNG bytes served by ApiServer, so the image download path runs. Afterwards
 * the test lets pending work run and scans the logs for receiver-unregister errors.
 */
package galnofen.android.core.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.ApiServer;
import standin.HostGameActivity;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void simpleRichAndStyledNotificationsPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x64 ARGB bitmap compressed to PNG at quality 100 gives bytes any decoder
        // accepts, and both served files share them.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiServer.serveFile("icon.png", png.toByteArray());
        ApiServer.serveFile("banner.png", png.toByteArray());
        // Android 12 and later reject a PendingIntent created without a mutability flag, so
        // FLAG_IMMUTABLE is set. The same intent becomes the tap action of all three
        // notifications.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, HostGameActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // A framework drawable serves as the small icon, so no app resource is needed.
        int icon = android.R.drawable.star_on;

        // The JSON "id" becomes the notification id, which is how getNotification(1) finds this
        // one below.
        new SimpleNotification(new JSONObject("{\"ticker\":\"New level\",\"title\":\"Level 5\",\"txt\":\"Unlocked\",\"id\":1}"), open, icon).show(app);
        new RichNotification(new JSONObject("{\"title\":\"Gift\",\"txt\":\"Open it\",\"id\":2,\"number\":3,\"largeIcon\":\""
                + ApiServer.fileUrl("icon.png") + "\"}"), open, icon).show(app);
        new StyledNotification(new JSONObject("{\"title\":\"Event\",\"txt\":\"Starts now\",\"id\":3,\"summaryText\":\"Arena\",\"img\":\""
                + ApiServer.fileUrl("banner.png") + "\"}"), open, icon).show(app);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Level 5", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The JSON gives no time, so the test only requires a timestamp within a minute of now
        // rather than an exact value.
        assertTrue(Math.abs(System.currentTimeMillis() - notifications.getNotification(1).when) < 60_000);
        Notification rich = notifications.getNotification(2);
        assertEquals(3, rich.number);
        // A non-null large icon shows the icon URL was fetched and decoded by the time show
        // returned.
        assertNotNull(rich.getLargeIcon());
        Notification styled = notifications.getNotification(3);
        // EXTRA_TEMPLATE holds the style's class name, which tells the big-picture notification
        // apart from the others.
        assertEquals(Notification.BigPictureStyle.class.getName(), styled.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Arena", styled.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // Each image task lets go of its network receiver once, without an error.
        Looping.settle();
        // ShadowLog keeps every log call of the run, so this finds a "Receiver not registered"
        // message from any of the image tasks.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("Receiver not registered")));
    }

    @After
    public void tearDown() {
        ApiServer.reset();
    }
}
