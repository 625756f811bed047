// Stand-in for the AdColony SDK's phone video activity (the SDK is not served by any registry): the
// in-tree AdColonyVideo, full screen in landscape.
package com.jirbo.adcolony;

public class AdColonyFullscreen extends AdColonyVideo
{
}
