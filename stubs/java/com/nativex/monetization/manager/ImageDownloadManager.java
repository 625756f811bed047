// Stand-in for the ad SDK's image loading (com.nativex.monetization.manager.ImageDownloadManager):
// fetches an image on the ManagementService worker and sets it on the view on the main thread.
package com.nativex.monetization.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nativex.common.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadManager {
	private static ImageDownloadManager instance;

	/** Told the downloaded image, or null when it could not be had. */
	public interface OnDownloadComplete {
		void onDownloadComplete(Bitmap bitmap);
	}

	public static synchronized ImageDownloadManager getInstance() {
		if (instance == null) {
			instance = new ImageDownloadManager();
		}
		return instance;
	}

	public void downloadBitmapToImageView(final ImageView view, final String url, final OnDownloadComplete listener) {
		ManagementService.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					connection.disconnect();
				} catch (Exception e) {
					Log.e("ImageDownloadManager: could not fetch " + url, e);
				}
				final Bitmap image = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (image != null) {
							view.setImageBitmap(image);
						}
						if (listener != null) {
							listener.onDownloadComplete(image);
						}
					}
				});
			}
		});
	}
}
