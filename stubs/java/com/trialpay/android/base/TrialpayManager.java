// Stand-in for the TrialPay SDK (com.trialpay.android.base.TrialpayManager): one manager, bound to the
// activity last given. It opens the offer wall of a registered touchpoint as a dialog over that
// activity, logged under the tag "TrialPay", and tells its listener "offerwall_close" when the user
// closes it.
package com.trialpay.android.base;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TrialpayManager {
    private static TrialpayManager instance;

    private final Map<String, String> integrationCodes = new HashMap<>();
    private Activity activity;
    private String sid;
    private EventListener listener;

    public static synchronized TrialpayManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new TrialpayManager();
        }
        instance.activity = activity;
        return instance;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void registerVic(String touchpoint, String integrationCode) {
        integrationCodes.put(touchpoint, integrationCode);
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void openOfferwall(String touchpoint) {
        Log.i("TrialPay", "openOfferwall " + integrationCodes.get(touchpoint) + " sid " + sid);
        Dialog offerwall = new Dialog(activity);
        offerwall.setOnDismissListener(dialog -> listener.onEvent("offerwall_close"));
        offerwall.show();
    }

    public interface EventListener {
        void onEvent(String event);
    }
}
