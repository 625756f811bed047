/*
 * When run, shows the dialog and starts its frame animation, doing nothing if the dialog is
 * already showing, so repeated calls never restart the animation.
 */
package com.velnorix.gameplugin.ui.base;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;

final class ShowLoadingRunnable implements Runnable {
    private final Dialog dialog;
    private final AnimationDrawable animation;

    ShowLoadingRunnable(Dialog dialog, AnimationDrawable animation) {
        this.dialog = dialog;
        this.animation = animation;
    }

    public final void run() {
        if (!dialog.isShowing()) {
            dialog.show();
            animation.start();
        }

    }
}
