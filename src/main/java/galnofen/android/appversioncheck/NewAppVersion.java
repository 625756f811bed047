package galnofen.android.appversioncheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.Serializable;
import java.util.List;

import galnofen.android.util.Logger;

/**
 * Represents a new app version available for upgrade. 
 */
public class NewAppVersion implements Serializable {

	private static final Logger log = new Logger(NewAppVersion.class);

	private boolean isCriticalUpdate = false;
	private String appStoreUrl = "";
	
	/**
	 * Used only by isUrlValid to query activities. gotoAppStore starts the intent with its own
	 * context argument, which also stands in for this one when a buffered notice (serialized
	 * without it) arrives.
	 */
	private transient Context context = null;	

	public NewAppVersion(boolean isCriticalUpdate, String appStoreUrl, Context context) {
		super();

		this.isCriticalUpdate = isCriticalUpdate;
		this.appStoreUrl = appStoreUrl;
		this.context = context;
	}
	
	/*
	 * Check if url can go to application store
	 * 
	 * @param url url to app store
	 * 
	 * @return true if the url is supported otherwise false. Always return true
	 * if the url is a http url.
	 */
	private boolean isUrlValid(String url) {
		// URLs starting with "http" (including https) are accepted without a lookup. Any other
		// scheme needs at least one activity that handles ACTION_VIEW for it.
		if (!url.toLowerCase().startsWith("http")) {
			Intent checkIntent = new Intent(Intent.ACTION_VIEW);
			checkIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			checkIntent.setData(Uri.parse(url));

			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> lst = pm.queryIntentActivities(checkIntent, 0);

			return lst.size() >= 1;
		} else
			return true;
	}

	/**
	 * Launches the application store at the app store url if it can be opened, otherwise logs the failure.
	 * @param context the current application context
	 */
	public void gotoAppStore(Context context) {
		// Any exception, including a failed activity start, is logged at debug level and
		// swallowed, so the caller is never told of a failure.
		try{
			if(this.context == null) {
				this.context = context;
			}
			if(isUrlValid(appStoreUrl)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
				context.startActivity(i);
			} else 
				log.d("Fail to go App Store"); 
		} catch(Exception e) {
			log.d(e);
		}
	}
		
	/**
	 * Returns true if this update is labeled "Critical".
	 * @return true if this update is labeled "Critical".
	 */
	public boolean isCriticalUpdate() {
		return isCriticalUpdate;
	}
}
