/*
 * Activity that shows a cross-promotion screen after a blocking authorization check. onCreate
 * copies options from the launching intent's extras, keyed by the AppDriverFactory constants, into
 * an AppDriverPromotionLayout, shows the promotion and then applies the chosen orientation.
 * Unauthorized launches finish at once without showing anything. Click campaigns show the
 * promotion without ever setting it as content and finish right after.
 */
package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import java.util.concurrent.ExecutionException;

import net.jalnedor.appdriver.sdk.compress.AuthCheckTask;
import net.jalnedor.appdriver.sdk.compress.SdkUtil;

public class AppDriverCrossPromotionActivity extends Activity {

	/**
	 * Holds the orientation from the extras, or the device's current orientation when that extra
	 * is absent; stays null when the intent has no extras.
	 */
	private String orientation = null;
	
	private boolean isAuthorized() {
		AuthCheckTask authCheck = new AuthCheckTask(this);
        authCheck.execute();

        boolean result = false;
        
        try {
        	// get() blocks the calling thread until the task finishes; an interruption or a task
        	// failure counts as not authorized.
        	result = authCheck.get();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        	SdkUtil.logError("AppDriverCrossPromotionActivity", "InterruptedException " + e);
        	result = false;
        } catch (ExecutionException e) {
        	e.printStackTrace();
        	SdkUtil.logError("AppDriverCrossPromotionActivity", "ExecutionException " + e);
        	result = false;
        }
        
        return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isAuthorized()) {
       	 finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Bundle bundle = getIntent().getExtras();

			AppDriverPromotionLayout layout = new AppDriverPromotionLayout(this);
			// Color.alpha(0) is 0, so the background is fully transparent.
			layout.setBackgroundColor(Color.alpha(0));

			if (bundle != null) {
				
				boolean isCrossWall = bundle.getBoolean(AppDriverFactory.IS_CROSSWALL);
				boolean isInterstitial = bundle.getBoolean(AppDriverFactory.IS_INTERSTITIAL);
				orientation = bundle.getString(AppDriverFactory.ORIENTATION);
				// getInt returns 0 for a missing key, so 0 means there is no cross media id, and
				// the crosswall and interstitial settings below are skipped.
				int cmid = bundle.getInt(AppDriverFactory.CROSS_MEDIA_ID);

				if (orientation == null) {
					orientation = SdkUtil.getOrientation(this);
				}

				layout.setISOrientationVal(orientation);

				// cmid check for crosswall / interstitial
				if (cmid != 0) {
					layout.setCrossMediaId(cmid);
				
					// When both flags are set, crosswall wins and interstitial is ignored.
					if (isCrossWall) {
						layout.setCrossWall(isCrossWall);
					} else if (isInterstitial) {
						layout.setInterstitial(isInterstitial);
					}
				} 

				// Promotion ID
				if (bundle.getInt(AppDriverFactory.PROMOTION_ID, 0) != 0) {
					layout.setCampaignId(bundle.getInt(AppDriverFactory.PROMOTION_ID));
					if (bundle.getBoolean(AppDriverFactory.CLICK_PROMOTION, false)) {
						layout.setClickCampaign(bundle.getBoolean(AppDriverFactory.CLICK_PROMOTION));
					}
				}

				// Identifier
				if (bundle.getString(AppDriverFactory.IDENTIFIER) != null)
					layout.setIdentifier(bundle.getString(AppDriverFactory.IDENTIFIER));

				// Item Parameter
				if (bundle.getString(AppDriverFactory.ITEM_IDENTIFIER) != null) {
					layout.setItemIdentifier(bundle.getString(AppDriverFactory.ITEM_IDENTIFIER));

					// Price, name and image only apply when an item identifier is present; a price
					// of 0 is treated as absent.
					if (bundle.getInt(AppDriverFactory.ITEM_PRICE, 0) != 0)
						layout.setItemPrice(bundle.getInt(AppDriverFactory.ITEM_PRICE));

					if (bundle.getString(AppDriverFactory.ITEM_NAME) != null)
						layout.setItemName(bundle.getString(AppDriverFactory.ITEM_NAME));

					if (bundle.getString(AppDriverFactory.ITEM_IMAGE) != null)
						layout.setItemImage(bundle.getString(AppDriverFactory.ITEM_IMAGE));
				}
			}

			if (!layout.getClickCampaign())
				setContentView(layout);

			layout.showPromotionView();

	        if (layout.getClickCampaign())
	        	finish();
	        
	        SdkUtil.applyOrientation(this, orientation);
		}
	}

}
