// Stand-in for the AdColony SDK's URL listener, the type of AdColony.url_listener (the SDK is not
// served by any registry): may claim an info or buy link before the video activity opens it.
package com.jirbo.adcolony;

public interface AdColonyURLListener
{
   boolean handleAdColonyURL( String url );
}
