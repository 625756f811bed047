package com.velnorix.gameplugin.ui.base;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;

/**
 * Posted to the UI thread by showLoadingDialog; shows only when not already showing.
 */
final class ShowLoadingRunnable implements Runnable {
    public final void run() {
        if (!((Dialog) null).isShowing()) {
            ((Dialog) null).show();
            ((AnimationDrawable) null).start();
        }

    }
}
