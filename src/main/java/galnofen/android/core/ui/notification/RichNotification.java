/*
 * Extends the plain notification with an optional large icon, badge number and subtext, and
 * downloads the large icon before the notification is built. show calls downloadContent, which
 * starts a DownloadTask, or counts the latch down at once when there is no icon URL. getBuilder
 * then blocks the calling thread on the latch for at most timeout seconds and builds with whatever
 * bitmap has arrived. DownloadTask looks the URL up in a DownloadManager under its MD5 hash, then
 * reuses a cached file or starts, resumes or restarts the download. Subclasses redirect the latch
 * and thread pool by overriding getLatch and getThreadPoolExecutor.
 */
package galnofen.android.core.ui.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.concurrent.UnboundedThreadpoolExecutor;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.downloadManager.DownloadEntry;
import galnofen.android.downloadManager.DownloadManager;
import galnofen.android.downloadManager.callback.DownloadManagerCallback;
import galnofen.android.util.Conversion;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class RichNotification extends SimpleNotification {

    protected interface DownloadCallback {
        public void onImageDownload(Bitmap bitmap);
    }

    /**
     * One image download tied to a URL. In start it registers itself and a network status handler
     * on the system callback channel, and it removes both once the download completes, fails,
     * pauses or is canceled.
     */
    protected class DownloadTask implements DownloadManagerCallback {
        protected final DownloadCallback callback;

        protected final String url;
        private final Context ctx;

        NetworkStatusHandler networkStatusHandler;

        private final CallbackCenter callbackCenter;

        public DownloadTask(final String url, final Context ctx, final DownloadCallback callback) {
            this.url = url;
            this.callback = callback;
            this.ctx = ctx;
            callbackCenter = new CallbackCenter(ctx);
        }

        /**
         * Cancel, failure and pause only detach listeners; they never count the latch down, so
         * getBuilder then waits out its full timeout.
         */
        private void release() {
            callbackCenter.removeCallbackOnSystemChannel(this);
            if (networkStatusHandler != null) {
                networkStatusHandler.unregisterReceiver();
            }
            callbackCenter.removeCallbackOnSystemChannel(networkStatusHandler);
        }

        @Override
        public void onDownloadCancel(final DownloadEntry entry) {
            release();
        }

        @Override
        public void onDownloadComplete(final DownloadEntry entry) {
            if (entry != null) {
                // Completions for any other URL are ignored and leave the latch untouched.
                if (entry.getUrl().equals(url)) {
                    try {
                        // decodeFile yields null when the file cannot be decoded; the callback
                        // then stores null and the notification is built without that image.
                        final Bitmap bitmap = BitmapFactory.decodeFile(entry.getFile().getPath());
                        callback.onImageDownload(bitmap);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Counting down in finally releases the waiting getBuilder even if
                        // decoding or the callback throws.
                        getLatch().countDown();
                        callbackCenter.removeCallbackOnSystemChannel(this);
                        networkStatusHandler.unregisterReceiver();
                        callbackCenter.removeCallbackOnSystemChannel(networkStatusHandler);
                    }
                }
            }
        }

        @Override
        public void onDownloadFail(final DownloadEntry entry, final Exception e) {
            release();
        }

        @Override
        public void onDownloadPause(final DownloadEntry entry) {
            release();
        }

        @Override
        public void onDownloadProgressChange(final DownloadEntry entry, final int progress) {}

        @Override
        public void onDownloadStart(final DownloadEntry entry) {}

        public void start() {
            final DownloadManager download = new DownloadManager(getThreadPoolExecutor(), ctx, callbackCenter);
            networkStatusHandler = new NetworkStatusHandler(ctx);
            networkStatusHandler.registerReceiver();
            callbackCenter.addCallbackToSystemChannel(networkStatusHandler);
            callbackCenter.addCallbackToSystemChannel(this);
            // The MD5 hash of the URL is the download key, so the same URL maps to the same stored
            // entry across tasks.
            final String key = Conversion.hash(url, "MD5");
            List<DownloadEntry> entries = download.query(key);
            try {
                if (!entries.isEmpty()) {
                    DownloadEntry entry = entries.get(0);
                    switch (entry.getStatus()) {
                        case DOWNLOADED:
                            if (!entry.isExpired() && entry.getUrl().equals(url)) {
                                // A fresh cached file for this exact URL is reused synchronously,
                                // so the latch is counted down before start returns.
                                onDownloadComplete(entry);
                            } else {
                                // An expired entry, or one stored for a different URL, is canceled
                                // and downloaded again under the same key.
                                download.cancel(key);
                                download.download(key, url, null, null);
                            }
                            break;
                        case PAUSED:
                            if (!entry.isExpired() && entry.getUrl().equals(url)) {
                                download.resume(key);
                            } else {
                                download.cancel(key);
                                download.download(key, url, null, null);
                            }

                            break;
                        case CANCELED:
                            download.download(key, url, null, null);
                            break;
                        // Any other status leaves the existing entry alone; only a later
                        // completion callback for this URL will count the latch down.
                        default:
                            break;
                    }
                } else {
                    download.download(key, url, null, null);
                }
            } catch (final Exception e) {
                // Exceptions from the manager are only logged; the latch stays up and getBuilder
                // waits for the timeout.
                Logger.getLogger(RichNotification.class).d(e);
            }
        }

    }

    protected Bitmap largeIconBm;

    protected final CountDownLatch latch = new CountDownLatch(1);

    protected final String largeIcon;

    protected final int number;

    protected final int timeout;

    protected final ThreadPoolExecutor threadPoolExecutor = new UnboundedThreadpoolExecutor(0, 1, 5, TimeUnit.SECONDS);

    protected final String subtext;

    public RichNotification(final JSONObject json, final PendingIntent intent, final int icon) {
        super(json, intent, icon);
        // Missing keys fall back to defaults: number 0, timeout 2 seconds, and null for largeIcon
        // and subtext, which are then skipped.
        number = JsonHelper.traverse(json, "number").asInt(0);
        largeIcon = JsonHelper.traverse(json, "largeIcon").asString(null);
        timeout = JsonHelper.traverse(json, "timeout").asInt(2);
        subtext = JsonHelper.traverse(json, "subtext").asString(null);
    }

    protected void downloadContent(final Context ctx) {
        if (largeIcon != null) {
            new DownloadTask(largeIcon, ctx, new DownloadCallback() {
                @Override
                public void onImageDownload(final Bitmap bitmap) {
                    try {
                        largeIconBm = bitmap;
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            getLatch().countDown();
        }
    }

    @SuppressLint("NewApi")
    protected Notification.Builder getBuilder(final Context ctx) {
        Notification.Builder builder = null;
        try {
            // The result of await is ignored, so on timeout the builder is still made. With the
            // default timeout of 2, a slow icon download yields a notification without the icon
            // after about 2 seconds.
            getLatch().await(timeout, TimeUnit.SECONDS);
            // Passing DEFAULT_ALL to setDefaults sets every bit, enabling all default sound, vibration and
            // lights.
            builder = new Notification.Builder(ctx).setContentTitle(title).setTicker(ticker).setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(text).setAutoCancel(true).setSmallIcon(icon).setNumber(number)
                    .setContentIntent(intent);
            if (largeIconBm != null) {
                builder.setLargeIcon(largeIconBm);
            }
            if (subtext != null) {
                builder.setSubText(subtext);
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * Every latch access goes through this method, including those from DownloadTask, so an
     * override swaps the latch for the whole flow.
     */
    public CountDownLatch getLatch() {
        return latch;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void show(final Context ctx) throws GalnofenException {
        // to make sure API >= 11 to use Notification.Builder for
        // comparability btween versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadContent(ctx);
            final Notification.Builder builder = getBuilder(ctx);
            if (builder != null) {
                show(ctx, builder.getNotification());
            }
        } else {
            throw new GalnofenException("Android Version < 8");
        }
    }

}
