/*
 * Tracks whether the device screen is on and reports each screen on/off broadcast to the
 * registered ScreenStatusChangeCallback. The constructor reads the current state from
 * PowerManager, registers this object on the CallbackCenter's system channel and registers a
 * broadcast receiver on the application context for the screen-on and screen-off actions. Each
 * broadcast updates isScreenOn and then calls onScreenStatusChange, which looks the callback up
 * again every time.
 */
package galnofen.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.ScreenStatusChangeCallback;

public class ScreenStatusHandler implements ActivityLifecycleCallback {
    private BroadcastReceiver broadcastReceiver;
    boolean isScreenOn;
    GalnofenContext galnofenContext;
    GalnofenServices galnofenServices;

    public ScreenStatusHandler(GalnofenContext galnofenContext, GalnofenServices galnofenServices) {
        // Starts from the screen's current state; the broadcasts keep it up to date.
        this.isScreenOn = ((PowerManager) galnofenContext.getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
        this.galnofenContext = galnofenContext;
        this.galnofenServices = galnofenServices;
        // Needs the CallbackCenter already set on galnofenServices.
        this.galnofenServices.getCallbackCenter().addCallbackToSystemChannel(this);
        registerReceiver();
    }

    /**
     * Asks the CallbackCenter for a ScreenStatusChangeCallback, passing the default channel
     * followed by the system channel, and calls it with the current isScreenOn value. The cast
     * assumes getCallback returns that type.
     */
    private void onScreenStatusChange() {
        CallbackCenter callbackCenter = this.galnofenServices.getCallbackCenter();
        ((ScreenStatusChangeCallback) callbackCenter.getCallback(ScreenStatusChangeCallback.class,
                callbackCenter.getChannelManager().getDefaultChannel(),
                callbackCenter.getChannelManager().getSystemChannel())).onScreenStatusChange(this.isScreenOn);
    }

    public boolean isScreenOn() {
        return this.isScreenOn;
    }

    /**
     * All activity lifecycle hooks are empty; the handler is registered on the system channel but
     * reacts only to screen broadcasts, not to activity events.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver object is created once and reused, so calling registerReceiver after
        // unregisterReceiver registers the same instance again.
        if (this.broadcastReceiver == null) {
            this.broadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        ScreenStatusHandler.this.isScreenOn = true;
                    }
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        ScreenStatusHandler.this.isScreenOn = false;
                    }
                    // Listeners are notified on every broadcast, even when the state has not
                    // changed, for example two screen-on broadcasts in a row.
                    ScreenStatusHandler.this.onScreenStatusChange();
                }
            };
        }
        this.galnofenContext.getContext().getApplicationContext().registerReceiver(this.broadcastReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        // The field is kept after unregistering so that a later registerReceiver can reuse it.
        if (this.broadcastReceiver != null) {
            this.galnofenContext.getContext().getApplicationContext().unregisterReceiver(this.broadcastReceiver);
        }
    }
}
