package galnofen.android.bannerad;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.extensions.BannerAdModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class BannerAds {

	private static final Logger log = new Logger(BannerAds.class);

	/**
	 * Loads only when Galnofen is ready and the application is authorized, otherwise it logs an
	 * error. Exceptions are logged and not rethrown, so the caller gets no failure signal.
	 */
	public static void loadBannerAd(String placementId, JSONObject cargo, Activity activity) {
		try {
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				BannerAdModule.getModule().loadBannerAd(placementId, cargo, activity);
			} else {
				log.e("Application is not Authorized or Galnofen is not ready.");
			}
		} catch (Exception e) {
			log.d(e);
		}
	}
}
