/*
 * Tracks network connectivity and reports it to NetworkStatusChangeCallback listeners. Activity
 * onCreate and onDestroy register and unregister a connectivity broadcast receiver through a
 * counter, so the receiver stays registered while any created activity has not been destroyed.
 * Each broadcast refreshes one shared NetworkStatus. Then, once Galnofen is ready, listeners are
 * notified on the first report or when the online state changes. Callbacks added later receive the
 * same NetworkStatus object at once.
 */
package galnofen.android.core.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.util.Logger;

public class NetworkStatusHandler implements ActivityLifecycleCallback, CallbackChangeCallback, Service {

    private NetworkStatus networkStatus;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter filter;
    private Context context;
    private static final Logger log = new Logger(NetworkStatusHandler.class);
    /**
     * Null until the first status is delivered; after that it holds the online state last reported
     * to callbacks.
     */
    private Boolean lastIsOnline = null;
    /**
     * How many registerReceiver calls are not yet matched by unregisterReceiver; the receiver is
     * registered with the context while this is above zero.
     */
    private int registrations = 0;

    public NetworkStatusHandler(Context context) {
        this.context = context;
        // This single NetworkStatus lives as long as the handler and is the object handed to every
        // callback.
        networkStatus = new NetworkStatus(context);
    }

    /**
     * Callbacks fire on the first broadcast, then only when the online state flips. Before Galnofen
     * is ready nothing is sent and no state is recorded, so the next broadcast counts as the
     * first.
     */
    private void broadcastNetworkStatus() {
        try{
            if(Galnofen.isReady()) {
                // Looked up on each broadcast; the default channel is passed before the system
                // channel.
                CallbackCenter callbackCenter = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
                if (lastIsOnline == null) {
                    // A boxed copy of the current state; callbacks still receive the live
                    // NetworkStatus, not this value.
                    lastIsOnline = new Boolean(networkStatus.isOnline());
                    ((NetworkStatusChangeCallback) callbackCenter.getCallback(NetworkStatusChangeCallback.class,
                            callbackCenter.getChannelManager().getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel())).onNetworkStatusChange(networkStatus);
                } else if (lastIsOnline.booleanValue() != networkStatus.isOnline()) {
                    // Example: the last state was true and the device is now offline, so false is
                    // stored and one callback fires; a second offline broadcast then matches and
                    // fires nothing.
                    lastIsOnline = networkStatus.isOnline();
                    ((NetworkStatusChangeCallback) callbackCenter.getCallback(NetworkStatusChangeCallback.class,
                            callbackCenter.getChannelManager().getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel())).onNetworkStatusChange(networkStatus);
                }
            }
        }catch(Exception e){
            // Failures from the callback lookup or from listeners are only logged, so a broadcast
            // never throws out of the receiver.
            log.d(e);
        }
    }

    private void onReceive() {
        // Refreshing first means the comparison and the callbacks both see the state from this
        // broadcast.
        networkStatus.update();
        broadcastNetworkStatus();
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    @Override
    public void init() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCallbackAdd(GalnofenCallback c) {
        // A new listener gets the current status right away, without waiting for a change and
        // without the readiness check that the broadcast path uses.
        if(c instanceof NetworkStatusChangeCallback){
            NetworkStatusChangeCallback callback = (NetworkStatusChangeCallback) c;
            callback.onNetworkStatusChange(networkStatus);
        }
    }

    @Override
    public void onCallbackRemove(GalnofenCallback c) {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Paired with onDestroy; each created activity adds one registration.
        registerReceiver();
    }

    @Override
    public void onDestroy(Activity activity) {
        unregisterReceiver();
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    public void registerReceiver() {
        // The receiver and filter are created once and reused; only the first of several calls
        // registers with the context.
        if (broadcastReceiver == null) {
            filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checks the action even though the filter lists only connectivity changes.
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkStatusHandler.this.onReceive();
                    }
                }
            };
        }
        // Example: two activities created give registrations 2 but a single context registration;
        // destroying the first leaves 1 and the receiver stays, and destroying the second reaches
        // 0 and unregisters.
        if (registrations++ == 0) {
            context.registerReceiver(broadcastReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        // Only the call matching the last outstanding registerReceiver unregisters.
        if (broadcastReceiver != null && registrations > 0 && --registrations == 0) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }
}
