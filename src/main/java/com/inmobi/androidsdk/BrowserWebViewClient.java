/*
 * Keeps the in-app browser's forward button in step with the page history, and flushes cookies
 * after each page finishes loading. The button is set inactive when a load starts, then set active
 * on finish only if the view can go forward.
 */
package com.inmobi.androidsdk;

import android.graphics.Bitmap;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inmobi.re.container.CustomView;

class BrowserWebViewClient extends WebViewClient {
	
	final IMBrowserActivity activity;
	
	BrowserWebViewClient(final IMBrowserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // The button can be null, so each update is guarded, and invalidate redraws it with the
        // new icon.
        if(activity.forwardButton != null) {
                if(view.canGoForward()) {
                activity.forwardButton.setSwitchInt(CustomView.SwitchIconType.FORWARD_ACTIVE);
                activity.forwardButton.invalidate();
                }else{
                    activity.forwardButton.setSwitchInt(CustomView.SwitchIconType.FORWARD_INACTIVE);
                    activity.forwardButton.invalidate();
                }
        }
        CookieSyncManager.getInstance().sync();
	}	
		
	@Override
	public void onPageStarted(final WebView view, final String url,
			final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (activity.forwardButton != null) {
			activity.forwardButton.setSwitchInt(CustomView.SwitchIconType.FORWARD_INACTIVE);
			activity.forwardButton.invalidate();
	    }
	}
}
