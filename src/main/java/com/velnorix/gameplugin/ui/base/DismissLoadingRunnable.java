/*
 * When run, closes the dialog it was given; AbsFragmentActivity posts it to the UI thread.
 */
package com.velnorix.gameplugin.ui.base;

import android.app.Dialog;

final class DismissLoadingRunnable implements Runnable {
    private final Dialog dialog;

    DismissLoadingRunnable(Dialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        dialog.dismiss();
    }
}
