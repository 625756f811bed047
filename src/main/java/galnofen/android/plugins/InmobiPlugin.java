/*
 * Starts the ad tracking SDK at init with the envars appId and sets its log level from envars
 * debug, then reports an app download goal. Install referrer broadcasts have their referrer
 * URL-encoded before being handed to the tracker.
 */
package galnofen.android.plugins;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.inmobi.commons.IMCommonUtil;
import com.inmobi.commons.InMobi;
import com.inmobi.commons.analytics.androidsdk.IMAdTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

@Plugin(preload = true, version = "2.0")
public class InmobiPlugin extends BasePlugin implements 
ActivityLifecycleCallback, InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private static final String KEY_APPID = "appId";
    private static final String KEY_DEBUG = "debug";
    private String appId;

    // logging
    private Logger logger = new Logger(InmobiPlugin.class);

    @Override
    public void init() {
        appId = getEnvars().optString(KEY_APPID, null);
        if (appId == null) {
            // A missing appId fails init with this exception before the SDK is touched.
            throw new RuntimeException("Envars: appId error");
        }
        boolean debug = getEnvars().optBoolean(KEY_DEBUG, false);
        // The SDK gets the application context, not the context galnofen holds.
        InMobi.initialize(getGalnofenContext().getContext().getApplicationContext(), appId);

        // Debug logging only when envars "debug" is true; otherwise logging is turned off.
        if(debug) {
            IMCommonUtil.setLogLevel(IMCommonUtil.LOG_LEVEL.DEBUG);
        } else {
            IMCommonUtil.setLogLevel(IMCommonUtil.LOG_LEVEL.NONE);
        }

        // This runs on every init, not only on first install.
        IMAdTracker.getInstance().reportAppDownloadGoal();
        logger.d("report App Download Goal Success");

    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // Only install referrer broadcasts are handled; any other action is ignored.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String rawReferrer = intent.getExtras().getString("referrer");
            try {
                // Encodes the whole referrer, so "a=b&c=d" becomes "a%3Db%26c%3Dd".
                String encodedReferrer = URLEncoder
                        .encode(rawReferrer, "utf-8");
                IMAdTracker.getInstance().setReferrer(context.getApplicationContext(), encodedReferrer);
            } catch (UnsupportedEncodingException e) {
                // Java requires UTF-8 support, so this branch is not expected in practice.
                Log.e("IMAdTrackerExternalReferrer", "Exception setting referrer" + e);
            }
        }
    }

}
