package galnofen.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Helper class for getting application meta data (<meta-data ...>) from application.
 * 
 */
public class ApplicationMetadataHelper {

	private static final Logger log = new Logger(ApplicationMetadataHelper.class);

	/**
	 * Get application <meta-data ...> if available, otherwise an empty Bundle.
	 * 
	 * @param applicationContext
	 * @return application meta data bundle
	 */
	public static final Bundle getMetadata(Context applicationContext) {
		// Never returns null. A null context, an unknown package or absent metadata all produce a
		// new empty Bundle.
		try {
			if (applicationContext != null) {
				ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(),
						PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					return ai.metaData;
				} else {
					log.d("AppConfiguration - failed to getApplication metadata");
				}
			} else {
				// Thrown only so the generic catch below logs it.
				throw new Exception("Application Context not found");
			}
		} catch (PackageManager.NameNotFoundException e) {
			log.d("AppConfiguration - fail to get application bundle ", e);
		} catch (Exception e) {
			log.d("AppConfiguration - fail to get application context ", e);
		}
		return new Bundle();
	}
}
