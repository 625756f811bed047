// Stand-in for the InMobi SDK's banner view (com.inmobi.androidsdk.IMAdView): the state that
// AdRequestCallback and AdAnimator read and write. Its handler takes message 109 (ad loaded) and 110
// (request failed, obj the IMAdRequest.ErrorCode) and logs them.
package com.inmobi.androidsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import com.inmobi.commons.internal.Log;

public class IMAdView extends View {
    public enum AnimationType {
        ANIMATION_ALPHA, ROTATE_HORIZONTAL_AXIS, ROTATE_VERTICAL_AXIS
    }

    String adResponse;
    String impressionId;
    long requestStartTime;
    boolean metricsEnabled;
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 109) {
                Log.debug("InMobiAndroidSDK_3.8.1", "ad loaded, impression " + impressionId);
            } else if (msg.what == 110) {
                Log.debug("InMobiAndroidSDK_3.8.1", "ad request failed: " + msg.obj);
            }
        }
    };
    Animation firstAnimation;
    Animation secondAnimation;

    public IMAdView(Context context) {
        super(context);
    }

    void setFirstAnimation(Animation animation) {
        firstAnimation = animation;
    }

    void setSecondAnimation(Animation animation) {
        secondAnimation = animation;
    }

    Animation getFirstAnimation() {
        return firstAnimation;
    }
}
