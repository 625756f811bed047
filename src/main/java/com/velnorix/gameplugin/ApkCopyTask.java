/*
 * Runnable that copies the bundled APK asset into the activity's cache directory as temp_dt.apk
 * and, when built with doNotify true, then posts message 17 to the activity's handler.
 */
package com.velnorix.gameplugin;

import java.io.File;

final class ApkCopyTask implements Runnable {
	private LewanPluginActivity activity;  
    private final boolean notifyOnFinish;  
  
    ApkCopyTask(LewanPluginActivity lewanPluginActivity, boolean doNotify) {  
    	this.activity = lewanPluginActivity;
        this.notifyOnFinish = doNotify;    
    }
    
	@Override
	public final void run() {
		File cacheDir = activity.getCacheDir();
		String apkLocalPath = cacheDir.getAbsolutePath() + "/temp_dt.apk";
		activity.retrieveApkFromAssets(activity, "temp_dt/7723box_pjz.apk", apkLocalPath);
		if (notifyOnFinish) {
			activity.mHandler.sendEmptyMessage( 17 );  
		}
	}

}
