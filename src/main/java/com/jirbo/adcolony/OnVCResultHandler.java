/*
 * Handler that forwards the message's what code to AdColony.onV4VCResult, unless the current
 * activity is finishing.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

class OnVCResultHandler extends Handler
{
    public void handleMessage (Message msg)
    {
        if (!AdColony.activity ().isFinishing ())
            AdColony.onV4VCResult (msg.what);
    }
}
