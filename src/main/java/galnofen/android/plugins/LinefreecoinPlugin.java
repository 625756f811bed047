/*
 * Turns the free-coin tracker's logging on from envars "debug" and passes install referrer
 * broadcasts to the SDK's receiver. On each activity start it starts the tracker and sends an
 * install event.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.naver.line.freecoin.sdk.LineFreeCoinReceiver;
import jp.naver.line.freecoin.sdk.LineTracker;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

@Plugin(preload = true, version = "1.0")
@SuppressWarnings({"UnusedDeclaration"})
public class LinefreecoinPlugin extends BasePlugin implements
        ActivityLifecycleCallback, InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private static final Logger logger = new Logger(LinefreecoinPlugin.class);

    @Override
    public void init() {
        LineTracker.showLog(getEnvars().optBoolean("debug", false));
    }

    @Override
    public void onInstall(Context context, Intent intent) {
        // A new receiver is made for each broadcast and given the intent unchanged.
        LineFreeCoinReceiver referralReceiver = new LineFreeCoinReceiver();
        referralReceiver.onReceive(context, intent);
        logger.d("installation referred");
    }

    @Override
    public void onStart(Activity activity) {
        // Runs on every activity start, so the install event is sent each time an activity starts.
        LineTracker.startTracker(activity);
        LineTracker.getInstance().sendInstallEvent();
        logger.d("install event sent");
    }

}
