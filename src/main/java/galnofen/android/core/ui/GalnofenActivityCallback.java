/*
 * Callbacks that ask the GalnofenActivity with a given request id to update or to close.
 */
package galnofen.android.core.ui;

import galnofen.android.core.callback.GalnofenCallback;

public interface GalnofenActivityCallback extends GalnofenCallback
{
	public void onRequestUpdate(String requestId);
	
	public void onRequestClose(String requestId);
}
