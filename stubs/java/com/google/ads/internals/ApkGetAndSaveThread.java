// Stand-in for the banner-ad SDK's app download (com.google.ads.internals.ApkGetAndSaveThread):
// downloads an advertised APK and hands it to the package installer.
package com.google.ads.internals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkGetAndSaveThread extends Thread {
    private final GetAndSave download;
    private final Context context;

    public ApkGetAndSaveThread(GetAndSave download, Context context) {
        this.download = download;
        this.context = context;
    }

    @Override
    public void run() {
        File apk = download.save();
        if (apk != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }
}
