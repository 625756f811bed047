/*
 * Posts a basic notification with a ticker, title, text, icon and tap intent under a fixed id,
 * built either from explicit values or from a JSON object. show builds a Notification with the
 * pre-builder API and passes it to the protected show(ctx, notification). Subclasses reuse that
 * method to post notifications they build in other ways.
 */
package galnofen.android.core.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import galnofen.android.GalnofenException;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class SimpleNotification {

    protected final long when;

    protected final String text;

    protected final String ticker;

    protected final String title;

    protected final PendingIntent intent;

    protected final int icon;

    protected final int id;

    public SimpleNotification(final String ticker, final String title, final String text, final PendingIntent intent,
            final int icon, final long when, final int id) {
        this.ticker = ticker;
        this.title = title;
        this.text = text;
        this.intent = intent;
        this.icon = icon;
        this.when = when;
        this.id = id;
    }

    public SimpleNotification(final JSONObject json, final PendingIntent intent, final int icon) {
        ticker = JsonHelper.traverse(json, "ticker").asString(null);
        title = JsonHelper.traverse(json, "title").asString(null);
        // The body text is read from the key txt, not text.
        text = JsonHelper.traverse(json, "txt").asString(null);
        // Without a when key, the notification is stamped with the time of construction, not the
        // time it is shown.
        when = JsonHelper.traverse(json, "when").asLong(System.currentTimeMillis());
        // Without an id, the current time in milliseconds is cast to int, which keeps only its low
        // 32 bits, so the value can be negative.
        id = JsonHelper.traverse(json, "id").asInt((int) System.currentTimeMillis());

        this.icon = icon;
        this.intent = intent;
    }

    @SuppressWarnings("deprecation")
    public void show(final Context ctx) throws GalnofenException {
        // to make sure API >= 8 to use setLatestEventInfo() and for
        // comparability btween versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final Notification notification = new Notification(icon, ticker, when);
            notification.setLatestEventInfo(ctx, title, text, intent);
            // DEFAULT_ALL sets every defaults bit: sound, vibration and lights.
            notification.defaults = Notification.DEFAULT_ALL;
            show(ctx, notification);
        } else {
            throw new GalnofenException("Android Version < 8");
        }
    }

    protected void show(final Context ctx, final Notification notification) {
        final NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager replaces any notification already showing with the same id, so two
        // objects sharing an id update one entry rather than stacking.
        mNotificationManager.notify(id, notification);
    }

}
