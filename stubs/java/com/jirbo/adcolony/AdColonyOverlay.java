// Stand-in for the AdColony SDK's tablet video activity (the SDK is not served by any registry): the
// in-tree AdColonyVideo over a translucent window.
package com.jirbo.adcolony;

public class AdColonyOverlay extends AdColonyVideo
{
}
