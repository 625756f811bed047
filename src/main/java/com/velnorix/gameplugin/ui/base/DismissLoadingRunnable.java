package com.velnorix.gameplugin.ui.base;

/**
 * Posted to the UI thread by AbsFragmentActivity.dismissLoadingDialog.
 */
final class DismissLoadingRunnable implements Runnable {
    public final void run() {
    }
}
