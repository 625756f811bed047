// Stand-in for the AdColony SDK's V4VC listener (the SDK is not served by any registry): told whether
// the reward for a watched video was confirmed, and which reward.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
   void onV4VCResult( boolean success, String name, int amount );
}
