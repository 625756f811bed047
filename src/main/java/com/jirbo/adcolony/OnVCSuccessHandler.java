/*
 * Handler that takes the video ad from the message and opens a post_popup AdColonyDialog showing
 * the shared reward amount and name.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

class OnVCSuccessHandler extends Handler
{
    public void handleMessage (Message msg)
    {
        AdColonyVideoAd ad = (AdColonyVideoAd) msg.obj;
        new AdColonyDialog (AdColonyVideoAd.vc_amount + " " + AdColonyVideoAd.vc_name + ".", AdColonyDialog.post_popup, ad);
    }
}
