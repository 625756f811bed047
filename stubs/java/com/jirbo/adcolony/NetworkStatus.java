// Stand-in for the AdColony SDK's network helper (the SDK is not served by any registry): whether the
// device is online, the network type token sent to the servers (wifi, cell or offline), and URL
// encoding of request values.
package com.jirbo.adcolony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class NetworkStatus
{
   static NetworkInfo activeNetwork()
   {
      ConnectivityManager manager = (ConnectivityManager) AdColony.activity().getSystemService( Context.CONNECTIVITY_SERVICE );
      return manager.getActiveNetworkInfo();
   }

   static boolean isConnected()
   {
      NetworkInfo network = activeNetwork();
      return network != null && network.isConnected();
   }

   static String status()
   {
      NetworkInfo network = activeNetwork();
      if ( network == null || !network.isConnected() )
         return "offline";
      return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cell";
   }

   static String url_encoded( String value )
   {
      return value == null ? "" : URLEncoder.encode( value, StandardCharsets.UTF_8 );
   }
}
