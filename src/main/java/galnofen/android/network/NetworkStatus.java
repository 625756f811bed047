package galnofen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The model class that manages state of network connectivity.
 */
public class NetworkStatus {
	
	/* fields */
	private Context context;
	/**
	 * Snapshot from the last update(). It is never refreshed automatically.
	 */
	private NetworkInfo networkInfo;
  	private NetworkInfo.State state;
	private boolean isWWANAvailable = false;
	private boolean isWifiAvailable = false;
	
	
	/**
	 * Constructs this model object.
	 * @param context The application context.
	 */
	public NetworkStatus(Context context) {
		this.context = context;
		update();
	}

	
	/**
	 * Checks if online.
	 * @return true if online.
	 */
	public boolean isOnline() {
		if (networkInfo != null) {
	        // A connecting network counts as online.
	        return networkInfo.isConnectedOrConnecting();
	    } else {
	        return false;
	    }
	}
	
	
	/**
	 * Checks if WWAN network is available.
	 * @return true if available.
	 */
	public boolean isWWANAvailable() {
		return isWWANAvailable;
	}
	
	
	/**
	 * Checks if WiFi network is available.
	 * @return true if available.
	 */
	public boolean isWifiAvailable() {
		return isWifiAvailable;
	}
	
	
	/**
	 * Refreshes the state of this object.
	 */
	public void update() {
	    ConnectivityManager connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when there is no active network. Both flags then become false.
	    networkInfo = connectivityManager.getActiveNetworkInfo();

	    if (networkInfo != null) {
	        if (networkInfo.isConnectedOrConnecting()) {
	        	// Only Wi-Fi and mobile types set the flags. Any other connected type leaves the
	        	// previous values unchanged.
	        	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        		isWifiAvailable = true;
	        		isWWANAvailable = false;
	        	}
	        	if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	        		isWifiAvailable = false;
	        		isWWANAvailable = true;	        		
	        	}
	        } else {
	        	isWifiAvailable = false;	        	
	        	isWWANAvailable = false;	        	
	        }
	    } else {
	    	isWifiAvailable = false;
	    	isWWANAvailable = false;
	    }
	}
	
	
}
