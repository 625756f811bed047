/*
 * Reports installs, updates, app open and close, mapped app events and, optionally, completed
 * purchases to MobileAppTracker. init requires advertiserId and appKey, creates the tracker with
 * the galnofen install id as user id, and reports an install or an upgrade based on galnofen's app
 * tracker. App events are mapped through the envars "ppa" object and tracked later on the galnofen
 * handler, with params sent as event items. Purchases are tracked only when envars "trackIap" is
 * true. The other purchase and restore callbacks do nothing.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

@Plugin(version = "1.1", preload = true)
@SuppressWarnings({"UnusedDeclaration"})
public class MobileapptrackingPlugin extends BasePlugin implements
        AppEventCallback, TrackIapCallback, ActivityLifecycleCallback,
        InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private static final String KEY_ADVERTISERID = "advertiserId";
    private static final String KEY_APPKEY = "appKey";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_IAPTRACKING = "trackIap";
    private static final String KEY_NEWINSTALL = "mobileapptrackingNewInstall";
    private static final String KEY_SITEID = "siteId";

    // mobileAppTracker
    private MobileAppTracker mobileAppTracker;

    // logging
    private Logger log = new Logger(MobileapptrackingPlugin.class);

    private String getPpaCodes(final String key) {
        // Maps a galnofen event key to an action name through the envars "ppa" object, or returns
        // null when there is no mapping.
        return new Mappings(getEnvars().optJSONObject("ppa")).map(key);
    }

    @Override
    public void init() {
        final String advertiserId = getEnvars().optString(KEY_ADVERTISERID,
                null);
        final String appKey = getEnvars().optString(KEY_APPKEY, null);
        final boolean debug = getEnvars().optBoolean(KEY_DEBUG, false);

        if (advertiserId == null) {
            // Missing keys abort init with mobileAppTracker null; each later use checks for null.
            throw new RuntimeException("advertiserId not found");
        }
        if (appKey == null) {
            throw new RuntimeException("appKey not found");
        }

        mobileAppTracker = new MobileAppTracker(getGalnofenContext().getContext(),
                advertiserId, appKey);
        mobileAppTracker.setDebugMode(debug);
        // Debug mode also allows duplicate reports, so test installs can be reported again.
        mobileAppTracker.setAllowDuplicates(debug);
        // The galnofen install id is used as the tracker's user id.
        mobileAppTracker.setUserId(getGalnofenContext().getDeviceId()
                .getInstallId());
        if (getEnvars().has(KEY_SITEID)) {
            // siteId is set only when the envars contain it.
            mobileAppTracker.setSiteId(getEnvars().optString(KEY_SITEID));
        }
        // Install and upgrade are checked separately, and each reports at most once per init.
        if (getGalnofenServices().getAppTracker().isNewInstall()) {
            mobileAppTracker.trackInstall(getGalnofenContext().getContext());
            log.d("MobileAppTracker: trackInstall");
        }
        if (getGalnofenServices().getAppTracker().isAppUpgrade()) {
            mobileAppTracker.trackUpdate();
            log.d("MobileAppTracker: trackUpdate");
        }
    }

    @Override
    public void onEvent(final String key, final Map<String, String> params,
                        final Activity hostActivity) {
        final String ppaCodes = getPpaCodes(key);
        // Unmapped keys are only logged, and nothing is posted.
        if (ppaCodes != null) {
            log.d("Mobileapptracking trackAction %s. params: %s", ppaCodes,
                    params);
            // Tracking runs later in a Runnable posted to the galnofen handler, not in the calling
            // code.
            getGalnofenServices().getHandler().post(new Runnable() {
                public void run() {
                    // Nothing is tracked if init failed.
                    if (mobileAppTracker == null) {
                        return;
                    }
                    if (params != null) {
                        // Each param becomes one item with only a name and value, for example
                        // {"level":"3"} gives MATEventItem("level","3",null,null,null,null).
                        List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
                        for (String paramKey : params.keySet()) {
                            eventItems.add(new MATEventItem(paramKey, params
                                    .get(paramKey), null, null, null, null));
                        }
                        mobileAppTracker.trackAction(ppaCodes, eventItems);
                    } else {
                        // With null params, only the action name is tracked.
                        mobileAppTracker.trackAction(ppaCodes);
                    }
                }
            });
        } else {
            log.w("Mobileapptracking actionComplete key: %s mapping not found.",
                    key);
        }
    }

    @Override
    public void onInstall(final Context context, final Intent intent) {
        // A new tracker receiver is made for each broadcast and given the intent.
        final Tracker referralReceiver = new Tracker();
        referralReceiver.onReceive(context, intent);
        log.d("MobileAppTracker Install Referrer Success");
    }

    @Override
    public void onPurchaseEventCancel(TrackIapInfo info) {
    }

    @Override
    public void onPurchaseEventComplete(TrackIapInfo info) {
        // Tracking is off unless envars "trackIap" is true; for example, with the key absent
        // nothing is sent.
        if (getEnvars().optBoolean(KEY_IAPTRACKING, false) && mobileAppTracker != null) {
            // The store SKU is used as the action name, sent with the price and currency.
            mobileAppTracker.trackAction(info.getAppStoreSku(), info.getPrice(),
                    info.getCurrency());
            log.d("MobileAppTracker trackAction sent");
        }
    }

    @Override
    public void onPurchaseEventFail(TrackIapInfo info,
                                    HashMap<String, String> extras) {
    }

    @Override
    public void onPurchaseEventRequest(TrackIapInfo info) {
    }

    @Override
    public void onRestoreEventComplete(HashMap<String, String> extras) {
    }

    @Override
    public void onRestoreEventFail(HashMap<String, String> extras) {
    }

    @Override
    public void onRestoreEventRequest() {
    }

    @Override
    public void onStart(Activity activity) {
        // When enabled, each activity start is tracked as "open" and each stop as "close".
        if (isEnabled()) {
            if (mobileAppTracker != null) {
                mobileAppTracker.trackAction("open");
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (isEnabled()) {
            if (mobileAppTracker != null) {
                mobileAppTracker.trackAction("close");
            }
        }
    }

}
