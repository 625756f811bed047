// Stand-in for the AdColony SDK's video listener (the SDK is not served by any registry): told when a
// video ad starts and when it is over.
package com.jirbo.adcolony;

public interface AdColonyVideoListener
{
   void onAdColonyVideoStarted();

   void onAdColonyVideoFinished();
}
