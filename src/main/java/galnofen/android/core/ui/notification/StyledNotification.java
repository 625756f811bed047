/*
 * Extends the rich notification with an expanded style: a big picture when the img URL downloads
 * in time, otherwise big text with summaryText. It declares its own latch and thread pool and
 * overrides getLatch and getThreadPoolExecutor, so the inherited download and wait logic uses them
 * instead of the parent's fields. show requires API 16 and wraps the inherited builder in the
 * chosen style.
 */
package galnofen.android.core.ui.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.concurrent.UnboundedThreadpoolExecutor;
import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

public class StyledNotification extends RichNotification {

    protected Bitmap imgBm;

    /**
     * Count 2: one countdown comes from the img branch of downloadContent and one from the
     * inherited large-icon branch, so getBuilder waits for both or for the timeout.
     */
    protected final CountDownLatch latch = new CountDownLatch(2);

    protected final ThreadPoolExecutor threadPoolExecutor = new UnboundedThreadpoolExecutor(0, 2, 5, TimeUnit.SECONDS);

    protected final String summaryText;

    protected final String img;

    public StyledNotification(final JSONObject json, final PendingIntent intent, final int icon) {
        super(json, intent, icon);
        summaryText = JsonHelper.traverse(json, "summaryText").asString(null);
        img = JsonHelper.traverse(json, "img").asString(null);
    }

    @Override
    protected void downloadContent(final Context ctx) {
        if (img != null) {
            new DownloadTask(img, ctx, new DownloadCallback() {
                @Override
                public void onImageDownload(final Bitmap bitmap) {
                    try {
                        imgBm = bitmap;
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else {
            getLatch().countDown();
        }
        // The parent call must still run, because it starts the large-icon download or supplies
        // the second countdown.
        super.downloadContent(ctx);
    }

    @Override
    public CountDownLatch getLatch() {
        return latch;
    }

    @Override
    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    @SuppressLint("NewApi")
    @Override
    public void show(final Context ctx) throws GalnofenException {
        // to make sure API >= 16 to use BigPictureStyle and for comparability
        // btween versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            downloadContent(ctx);
            final Notification.Builder builder = getBuilder(ctx);
            Notification.Style notificationStyle = null;
            // imgBm stays null when img is absent, when decoding failed or when the download
            // missed the timeout; the big text style is used instead.
            if (imgBm == null) {
                notificationStyle = new Notification.BigTextStyle(builder).bigText(text).setBigContentTitle(title)
                        .setSummaryText(summaryText);
            } else {
                notificationStyle = new Notification.BigPictureStyle(builder).bigPicture(imgBm)
                        .setBigContentTitle(title).setSummaryText(summaryText);
            }
            if (notificationStyle != null) {
                // build on the style attaches it to the builder and returns the finished
                // notification, which is posted under the inherited id.
                show(ctx, notificationStyle.build());
            }
        } else {
            throw new GalnofenException("Android Version < 16");
        }
    }
}
