package galnofen.android.network;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * The callback interface to receive 
 * network status change events.
 */
public interface NetworkStatusChangeCallback extends GalnofenCallback {
	
	/**
	 * A callback to receive network status change notifications.
	 * @param networkStatus The {@link NetworkStatus}.
	 */
	public void onNetworkStatusChange(NetworkStatus networkStatus);
	
}
