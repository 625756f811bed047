package galnofen.android.core.ui;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * GalnofenActivity looks this up on the system channel to report back presses and startup failures.
 */
public interface GalnofenActivityHandlerCallback extends GalnofenCallback
{
	public void onGalnofenActivityBackPressed(String galnofenRequestId);
	
	public void onGalnofenActivityFail(String galnofenRequestId, Exception e);
	
	public void onGalnofenActivityRelease(String galnofenRequestId);
}
