// Stand-in for the AdColony SDK's in-app browser (the SDK is not served by any registry): a web view
// on the ad's info or buy link, which the video activity puts in url.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AdColonyBrowser extends Activity
{
   static String url;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      WebView view = new WebView( this );
      setContentView( view );
      view.loadUrl( url );
   }
}
