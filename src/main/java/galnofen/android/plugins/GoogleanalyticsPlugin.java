/*
 * Reports app events, screen views, session starts, install referrals and completed purchases to a
 * Google Analytics tracker. init requires the trackingId envar and calls prepareTracker.
 * prepareTracker builds the tracker, sets its name and version, optionally installs an
 * uncaught-exception reporter and then applies the envar settings through onEnvarsChange, which
 * the envars callbacks repeat later. Every send checks tracker for null first, so if building the
 * tracker throws, reporting does nothing.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

@Plugin(preload = true, version = "2.0")
public class GoogleanalyticsPlugin extends BasePlugin implements AppEventCallback, AppSessionCallback, TrackIapCallback,
        ActivityLifecycleCallback, EnvarsLifecycleCallback, InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {
    public static final Logger log = new Logger(GoogleanalyticsPlugin.class);
    private static final String GA_TRACKING_ID = "trackingId";
    /**
     * Envars key that is applied only when present; otherwise the tracker keeps its default sample
     * rate.
     */
    public static final String GA_SAMPLE_RATE = "sampleRate";
    /**
     * Assigned only at the end of a successful prepareTracker. It stays null if that step throws,
     * and every send method then returns without sending.
     */
    private Tracker tracker;

    /**
     * Looks up the label of this package. When the package is not found it returns null, and
     * prepareTracker then leaves the app name unset.
     */
    private String getApplicationName() {
        final PackageManager packageManager =  getGalnofenContext().getContext().getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getGalnofenContext().getContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String)  (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : null);
    }

    private void onEnvarsChange() {
        // Any envars callback that arrives while tracker is still null has no effect;
        // prepareTracker calls this method again once the tracker exists. debug and optOut default
        // to false when absent.
        if (tracker != null) {
            final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext());
            googleAnalytics.setDebug(getEnvars().optBoolean("debug", false));
            googleAnalytics.setAppOptOut(getEnvars().optBoolean("optOut", false));
            
            if (getEnvars().has("dispatchInterval")) {
                // dispatchInterval is applied only when present and is passed through as given.
                GAServiceManager.getInstance().setDispatchPeriod(getEnvars().optInt("dispatchInterval"));
            }
            if (getEnvars().has(GA_SAMPLE_RATE)) {
                tracker.setSampleRate(getEnvars().optDouble(GA_SAMPLE_RATE));
            }
        }
    }

    private void prepareTracker() {
        try {
            final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext());
            // init has already checked that trackingId is present, so the lookup does not fall
            // back to an empty id.
            final Tracker tracker = googleAnalytics.getTracker(getEnvars().optString(GA_TRACKING_ID));

            final String applicationName = getApplicationName();
            if (applicationName != null) {
                tracker.setAppName(applicationName);
            }
            tracker.setAppVersion(getGalnofenContext().getPackageVersionName());

            if (getEnvars().optBoolean("trackUncaughtExceptions", false)) {
                // The reporter receives the current default handler and is then installed in its
                // place.
                final ExceptionReporter exceptionReporter = new ExceptionReporter(tracker,
                        GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), getGalnofenContext().getContext());
                Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
            }

            this.tracker = tracker;
        } catch (final Throwable e) {
            // Any Throwable, errors included, is only logged at debug level and leaves tracker
            // null.
            log.d(e);
        }

        onEnvarsChange();
    }

    private void sendSocial(final String network, final String action, final String target) {
        if (tracker != null) {
            tracker.sendSocial(network, action, target);
        }
    }

    private void sendTime(final String category, final long intervalInMillis, final String name, final String label) {
        if (tracker != null) {
            tracker.sendTiming(category, intervalInMillis, name, label);
        }
    }

    private void setCustomDimensionsAndMetrics(final Map<Integer, String> customDimensionsMapping, final Map<Integer, Long> customMetricsMapping) {
        if (tracker != null) {
            tracker.setCustomDimensionsAndMetrics(customDimensionsMapping, customMetricsMapping);
        }
    }

    @Override
    public void init() {
        // Throws when trackingId is missing, which stops the plugin from starting.
        if (!getEnvars().has(GA_TRACKING_ID)) {
            throw new RuntimeException("Envars does not contarin tracking id, can not init google analytics plugin");
        }
        prepareTracker();
    }

    @Override
    public void onDestroy(final Activity activity) {
        // Flushes queued hits whenever an activity is destroyed.
        GAServiceManager.getInstance().dispatch();
    }

    @Override
    public void onEnvarsLoaded() {
        onEnvarsChange();
    }

    @Override
    public void onEnvarsUpdate() {
        onEnvarsChange();
    }

    @Override
    public void onEvent(final String eventType, final Map<String, String> parameters, final Activity activity) {
        // Each parameter key is looked up in the Mappings built from the dimensions and metrics
        // envars, and a non-null result is parsed as an index. For example, if level maps to
        // dimension "1" and score to metric "2", parameters {level: easy, score: 40} give
        // dimension 1 = easy and metric 2 = 40. A non-numeric index or metric value is logged and
        // skipped. The event is then sent with its type as category, action and label.
        if (eventType != null) {
            if (parameters != null) {
                final Mappings dimensions = new Mappings(getEnvars().optJSONObject("dimensions"));
                final Mappings metrics = new Mappings(getEnvars().optJSONObject("metrics"));
                final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
                final Map<Integer, Long> customMetrics = new HashMap<Integer, Long>();
                for (final String key : parameters.keySet()) {
                    final String dimensionIndex = dimensions.map(key);
                    final String metricIndex = metrics.map(key);

                    if (dimensionIndex != null) {
                        try {
                            customDimensions.put(Integer.parseInt(dimensionIndex), parameters.get(key));
                        } catch (final Exception e) {
                            log.e("invalid dimension : " + key);
                        }
                    }
                    if (metricIndex != null) {
                        try {
                            customMetrics.put(Integer.parseInt(metricIndex), Long.parseLong(parameters.get(key)));
                        } catch (final Exception e) {
                            log.e("invalid metric : " + key);
                        }
                    }
                    // The maps grow with each key and are passed again on every pass, so the last
                    // call carries every pair collected.
                    setCustomDimensionsAndMetrics(customDimensions, customMetrics);
                }
            }
            sendEvents(eventType, eventType, eventType, null);
        }

        log.d("Google Analytics : event reported");
    }

    @Override
    public void onInstall(final Context context, final Intent intent) {
        // Hands the install referral intent to the analytics campaign receiver to process.
        new CampaignTrackingReceiver().onReceive(context, intent);
        log.d("Google Analytics: install referral received");
    }

    @Override
    public void onNewSessionStart() {
        if (tracker != null) {
            // The start-session flag applies to the next hit sent, so an event with empty strings
            // follows right away.
            tracker.setStartSession(true);
            tracker.sendEvent("", "", "", null);
        }
    }

    @Override
    public void onPurchaseEventCancel(final TrackIapInfo iapInfo) {
    }

    @Override
    public void onPurchaseEventComplete(final TrackIapInfo iapInfo) {
        // Runs only when trackIap is true. Amounts are turned into micros by multiplying by 1e6
        // and truncating, so a price of 1.5 becomes 1500000. That same micros price is the
        // transaction total and the unit price of its single item, whatever the quantity.
        if (tracker != null && getEnvars().optBoolean("trackIap", false)) {
            final Transaction.Builder builder = new Transaction.Builder(iapInfo.getTransactionId(), (long) (iapInfo.getPrice() * 1E06)).setShippingCostInMicros((long)(iapInfo.getShippingCost() * 1E06)).setTotalTaxInMicros((long)(iapInfo.getTax() * 1E06));
            final Transaction transaction = builder.build();
            Transaction.Item.Builder itemBuilder = new Transaction.Item.Builder(iapInfo.getAppStoreSku(), iapInfo.getAppStoreProductTitle(), (long) (iapInfo.getPrice() * 1E06), iapInfo.getQuantity());
            if (iapInfo.getCategory() != null) {
                itemBuilder.setProductCategory(iapInfo.getCategory());
            }
            transaction.addItem(itemBuilder.build());
            tracker.sendTransaction(transaction);
            log.d("transaction sent");
        }
    }

    @Override
    public void onPurchaseEventFail(final TrackIapInfo iapInfo, final HashMap<String, String> errorResponse) {
    }

    @Override
    public void onPurchaseEventRequest(final TrackIapInfo iapInfo) {
    }

    @Override
    public void onRestoreEventComplete(final HashMap<String, String> restoredTransactions) {
    }

    @Override
    public void onRestoreEventFail(final HashMap<String, String> errorResponse) {
    }

    @Override
    public void onRestoreEventRequest() {
    }

    @Override
    public void onStart(final Activity activity) {
        // Each started activity is sent as a view named by its simple class name, such as
        // MainActivity.
        sendView(activity.getClass().getSimpleName());
    }

    @Override
    public void onStop(final Activity activity) {
        // A new session starts with the SDK's own session (onNewSessionStart), not on every stop.
    }

    /**
     * Public, so code outside the plugin can send through the same tracker. The value may be null,
     * as in onEvent.
     */
    public void sendEvents(final String category, final String action, final String label, final Long value) {
        if (tracker != null) {
            tracker.sendEvent(category, action, label, value);
        }
    }

    public void sendView(final String screenName) {
        if (tracker != null) {
            tracker.sendView(screenName);
        }
    }
}
