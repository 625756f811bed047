package com.velnorix.gameplugin;

import android.view.View;

import java.io.File;

final class ApkCopyClickListener implements View.OnClickListener {
	
	private LewanPluginActivity activity;

	ApkCopyClickListener(LewanPluginActivity lewanPluginActivity) {
		this.activity = lewanPluginActivity;
	}

	@Override
	public final void onClick(View v) {
		File cacheDir = activity.getCacheDir();
		String apkLocalPath = cacheDir.getAbsolutePath() + "/temp_dt.apk";
		// Starts the notifying background copy and also copies here on the UI thread; the copies
		// run one at a time, and whichever call finds the file present returns without writing.
		activity.copyApkInBackground(true);
		activity.retrieveApkFromAssets(activity, "temp_dt/7723box_pjz.apk", apkLocalPath);
	}
	
}
