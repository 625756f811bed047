// Stand-in for the InMobi SDK's in-app browser (com.inmobi.androidsdk.IMBrowserActivity): a web view
// driven by BrowserWebViewClient above a forward button; it opens the intent's URL.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.inmobi.re.container.CustomView;

public class IMBrowserActivity extends Activity {
    CustomView forwardButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new BrowserWebViewClient(this));
        forwardButton = new CustomView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(forwardButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        setContentView(layout);
        if (getIntent().getDataString() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }
}
