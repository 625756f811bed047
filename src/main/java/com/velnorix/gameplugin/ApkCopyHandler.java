/*
 * Turns a completion signal into an install prompt. The handler is bound to the main looper, and
 * on message 17 it makes temp_dt.apk in the activity's cache directory world-readable, then opens
 * it with a new-task ACTION_VIEW intent of the APK MIME type.
 */
package com.velnorix.gameplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * Receives message 17 from ApkCopyTask once the bundled APK is in the cache directory, and hands
 * it to the package installer.
 */
final class ApkCopyHandler extends Handler {
	private final LewanPluginActivity activity;

	ApkCopyHandler(LewanPluginActivity activity) {
		// Bound to the main looper, so handleMessage and startActivity run on the UI thread
		// whichever thread sends the message.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 17) {
			File apk = new File(activity.getCacheDir(), "temp_dt.apk");
			// The installer runs as another user, so the copy must be world-readable.
			LewanPluginActivity.chmod("644", apk.getAbsolutePath());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
