/*
 * Receives the result of an ad HTTP request and hands it to the ad view's handler. A status of 0
 * stores the parsed response and impression id on the view, then posts message 109. A status of 1
 * resolves an error code, optionally logs a timing metric, and posts message 110 carrying that
 * code. Any other status is ignored.
 */
package com.inmobi.androidsdk;

import android.os.Message;

import com.inmobi.androidsdk.impl.AdException;
import com.inmobi.androidsdk.impl.metric.EventLog;
import com.inmobi.androidsdk.impl.metric.EventType;
import com.inmobi.androidsdk.impl.metric.Logger;
import com.inmobi.androidsdk.impl.net.HttpRequestCallback;
import com.inmobi.androidsdk.impl.net.Response;
import com.inmobi.commons.internal.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AdRequestCallback implements HttpRequestCallback {
    final IMAdView adView;

    AdRequestCallback(final IMAdView adView) {
        this.adView = adView;
    }

    @Override
    public void notifyResult(final int status, final Object result) {
        Log.debug("InMobiAndroidSDK_3.8.1",
                ">>> Got HTTP REQUEST callback. Status: " + status);
        if (status == 0) {
            // On success the result must be a Response, and both fields are written before the
            // message is sent so the handler finds them set.
            this.adView.adResponse = ((Response) result).getAdResponse();
            this.adView.impressionId = ((Response) result).getImpressionId();
            this.adView.handler.sendEmptyMessage(109);
        } else if (status == 1) {
            // Milliseconds since the view recorded the request start, e.g. a start 1500 ms ago
            // logs t = 1500.
            final long elapsed = System.currentTimeMillis() - this.adView.requestStartTime;
            IMAdRequest.ErrorCode errorCode;
            final Message message = this.adView.handler.obtainMessage(110);
            if (result instanceof AdException) {
                final AdException adException = (AdException) result;
                errorCode = adException.getErrorCode();
                if (this.adView.metricsEnabled) {
                    final JSONObject metric = new JSONObject();
                    try {
                        // An AdException logs its impression id, the elapsed time and the HTTP
                        // code. If building the JSON fails, the event is still logged with
                        // whatever keys were already added.
                        metric.put("ad", adException.getImpressionId());
                        metric.put("t", elapsed);
                        metric.put("m", adException.getHttpCode());
                    } catch (JSONException ex) {
                        Log.internal("InMobiAndroidSDK_3.8.1", "Error creating metric logs for error at " + System.currentTimeMillis());
                    }
                    Logger.logEvent(this.adView.getContext().getApplicationContext(), new EventLog(EventType.RESPONSE_ERROR, metric));
                }
            } else {
                // Any result that is not an AdException must be an ErrorCode, and its numeric code
                // is logged as a connection error.
                errorCode = (IMAdRequest.ErrorCode) result;
                final int code = errorCode.getErrorCode();
                if (this.adView.metricsEnabled) {
                    final JSONObject metric = new JSONObject();
                    try {
                        metric.put("t", elapsed);
                        metric.put("m", code);
                    } catch (JSONException ex) {
                        Log.internal("InMobiAndroidSDK_3.8.1", "Error creating metric logs for error at " + System.currentTimeMillis());
                    }
                    Logger.logEvent(this.adView.getContext().getApplicationContext(), new EventLog(EventType.CONNECT_ERROR, metric));
                }
            }
            message.obj = errorCode;
            message.sendToTarget();
        }
    }
}
