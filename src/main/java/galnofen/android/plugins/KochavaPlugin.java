/*
 * Creates a tracker Feature from the envars appId and optional currency, then maps app events to
 * tracker event names through the envars "ppa" object. Install referrer broadcasts go to the SDK's
 * ReferralCapture receiver. Tracker sessions start on resume and end on pause. When init fails the
 * tracker stays null, and every use checks for that.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kochava.android.tracker.Feature;
import com.kochava.android.tracker.ReferralCapture;

import java.util.Map;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

@Plugin(version = "1.0", preload = true)
@SuppressWarnings({"UnusedDeclaration"})
public class KochavaPlugin extends BasePlugin implements AppEventCallback,
        ActivityLifecycleCallback, InstallReferralPlugin,
        galnofen.android.core.plugin.interfaces.Plugin {

    private static final Logger LOGGER = new Logger(KochavaPlugin.class);

    // Null until init succeeds; onEvent, onPause and onResume check it.
    private Feature tracker;

    private String getPpaCodes(final String key) {
        // Maps a galnofen event key to a tracker event name through the envars "ppa" object. It
        // returns null when there is no mapping. The object is re-read on every call, so updated
        // envars take effect at once.
        return new Mappings(getEnvars().optJSONObject("ppa")).map(key);
    }

    @Override
    public void init() {
        final String appId = getEnvars().optString("appId", null);
        final String currency = getEnvars().optString("currency", null);
        final boolean debug = getEnvars().optBoolean("debug", false);

        if (appId == null) {
            // A missing appId aborts init, leaving tracker null.
            throw new IllegalArgumentException("invalid appId");
        }

        // Without a currency the constructor that takes no currency is used.
        if (currency == null) {
            tracker = new Feature(getGalnofenContext().getContext(), appId);
        } else {
            tracker = new Feature(getGalnofenContext().getContext(), appId,
                    currency);
        }
        // The debug flag is set statically on the SDK, not on this tracker.
        Feature.setErrorDebug(debug);
    }

    @Override
    public void onEvent(final String key, final Map<String, String> params,
                        Activity hostActivity) {
        // A disabled plugin drops events without logging.
        if (isEnabled()) {
            if (key != null) {
                final String kochavaKey = getPpaCodes(key);
                if (kochavaKey != null) {
                    LOGGER.d("kochava reportEvent %s.", kochavaKey);
                    if (tracker != null) {
                        // Only the mapped event name is sent, with an empty value; params are not
                        // passed on.
                        tracker.event(kochavaKey, "");
                    }
                } else {
                    LOGGER.w("kochava reportEvent key: %s mapping not found.",
                            key);
                }
            } else {
                // A null key is logged with the same message as an unmapped key.
                LOGGER.w("kochava reportEvent key: %s mapping not found.", key);
            }
        }
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // A new receiver is made for each broadcast and simply given the intent.
        final ReferralCapture referralReceiver = new ReferralCapture();
        referralReceiver.onReceive(context, intent);
        LOGGER.d("installation referred");
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (tracker != null) {
            // The tracker session is ended on pause and started again on resume.
            tracker.endSession();
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        if (tracker != null) {
            tracker.startSession();
        }
    }

}
