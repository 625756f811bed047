package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import it.dorlatro.sdk.ReferrerReceiver;
import it.dorlatro.sdk.Track;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Dorlatro PlugIn
 */
@Plugin(preload = true, version = "1.0")
public class DorlatroPlugin extends BasePlugin implements AppEventCallback, TrackIapCallback, InstallReferralPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    private final static String KEY_APPID = "appId";
    private final static String KEY_APPKEY = "appKey";
    private final static String KEY_DEBUG = "debug";
    private final static String KEY_IAPTRACKING = "trackIap";
    private Logger log = new Logger(DorlatroPlugin.class);

    /**
     * get ppaCodes.
     * 
     * @param key
     * @return Object
     */
    private Object getPpaCodes (String key) {
        // "ppa._" is the fallback for events with no mapping of their own. Any JSON error keeps
        // what was read so far: null if "ppa" is missing, the fallback if only "mappings" is
        // missing.
        Object result = null;
        try {
            result = this.getEnvars().getJSONObject("ppa").opt("_");
            JSONObject mappings = this.getEnvars().getJSONObject("ppa").getJSONObject("mappings");
            // isNull is true both for an absent key and for JSON null, so either case uses the
            // fallback.
            if (!mappings.isNull(key)) {
                result = mappings.get(key);
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * start DorlaTro with the app id and key from the envars.
     */
    public void init () {
        // Both keys are required and checked before any Track call. has() only checks that the key
        // is present, not its type.
        if (!this.getEnvars().has(KEY_APPID)) {
            throw new RuntimeException("appId not found");
        }

        if (!this.getEnvars().has(KEY_APPKEY)) {
            throw new RuntimeException("appKey not found");
        }

        // optInt parses numeric strings ("123" gives 123) and returns 0 for values it cannot
        // convert.
        int appId = this.getEnvars().optInt(KEY_APPID);
        String appKey = this.getEnvars().optString(KEY_APPKEY);

        Track.setDebugMode(this.getEnvars().optBoolean(KEY_DEBUG));
        // The install id is set as the optional "client_id" before start.
        Track.setOptionalparam("client_id", this.getGalnofenContext().getDeviceId().getInstallId());
        Track.start(this.getGalnofenContext().getContext(), appId, appKey);
    }

    /**
     * onEvent.
     * 
     * @param event
     *            : event name.
     * @param parameter
     *            : parameter
     * @param activity
     *            : activity
     */
    public void onEvent (String event, Map<String, String> parameter, Activity activity) {
        // Null means there is neither a mapping nor a fallback for this event.
        Object obj = this.getPpaCodes(event);

        if (obj != null) {
            log.d("Dorlatro reportEvent %s.", obj);
            // Integer codes use the int overload. Every other value is cast to String, and the
            // cast throws for non-string types.
            if (obj instanceof Integer) {
                Track.event((Integer) obj);
            } else {
                Track.event((String) obj);
            }
        } else {
            log.w("Dorlatro reportEvent key: %s mapping not found.", event);
        }
    }

    /**
     * Track an "install" event.
     * 
     * @param context
     * @param intent that contain referral params
     */
    public void onInstall (Context context, Intent intent) {
        // Just trigger DorlaTro's receiver
        new ReferrerReceiver().onReceive(context, intent);
        log.d("DorlaTro Install sent");
    }

    @Override
    public void onPurchaseEventCancel (TrackIapInfo trackIapInfo) {
        return;
    }

    /**
     * onPurchaseEvent Complete
     * 
     * @param trackIapInfo
     *            : trackIapInfo
     */
    @Override
    public void onPurchaseEventComplete (TrackIapInfo trackIapInfo) {
        // Payments are reported only when "trackIap" is true; it defaults to false. The price is
        // narrowed to float. The transaction id is the order id; a purchase carries no Dorlatro
        // event id, so it is tied to none (0).
        if (this.getEnvars().optBoolean(KEY_IAPTRACKING, false)) {
            Track.payment(
                trackIapInfo.getTransactionId(),
                (float) trackIapInfo.getPrice(),
                trackIapInfo.getCurrency(),
                0);
            log.d("DorlaTro payment sent");
        }
    }

    @Override
    public void onPurchaseEventFail (TrackIapInfo trackIapInfo, HashMap<String, String> hashMap) {
        return;
    }

    /**
     * onPurchaseEvent Request
     * 
     * @param trackIapInfo
     *            : trackIapInfo
     */
    @Override
    public void onPurchaseEventRequest (TrackIapInfo trackIapInfo) {
        return;
    }

    /**
     * onRestoreEvent Complete
     * 
     * @param hashMap
     *            hashMap
     */
    @Override
    public void onRestoreEventComplete (HashMap<String, String> hashMap) {
        return;
    }

    /**
     * onRestoreEvent Fail
     * 
     * @param hashMap
     *            hashMap
     */
    @Override
    public void onRestoreEventFail (HashMap<String, String> hashMap) {
        return;
    }

    /**
     * onRestoreEvent Request
     */
    @Override
    public void onRestoreEventRequest () {
        return;
    }
}
