/*
 * Entry point that hands callers the promotion activity classes to launch and a fresh option
 * object, and defines the extra keys those activities read. Both class getters also record the
 * application context in ContextHolder, which the logging client needs before any log request
 * reaches the service.
 */
package net.jalnedor.appdriver.sdk;

import android.content.Context;

import net.jalnedor.appdriver.sdk.compress.ContextHolder;
import net.jalnedor.appdriver.sdk.compress.SdkUtil;

public class AppDriverFactory
{
	public static final String PROMOTION_ID = "PROMOTION_ID";
	public static final String IDENTIFIER = "IDENTIFIER";
	public static final String CLICK_PROMOTION = "CLICK_PROMOTION";
	public static final String IS_CROSSWALL = "IS_CROSSWALL";
	public static final String ITEM_IDENTIFIER = "ITEM_IDENTIFIER";
	public static final String ITEM_NAME = "ITEM_NAME";
	public static final String ITEM_PRICE = "ITEM_PRICE";
	public static final String ITEM_IMAGE = "ITEM_IMAGE";
	public static final String IS_INTERSTITIAL = "IS_INTERSTITIAL";
	public static final String ORIENTATION = "ORIENTATION";
	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";
	public static final String CROSS_MEDIA_ID = "CROSS_MEDIA_ID";
	public static final String MEDIA_ID = "MEDIA_ID";
	
	/**
	 * Returns the class for a cross promotion.
	 * @param context Android context
	 * @return AppDriverCrossPromotionActivity
	 */
	public static Class getCrossPromotionClass(Context context)
	{
		Context appContext = context.getApplicationContext();
		// Side effect: until one of these getters runs, ContextHolder.appContext is unset and the
		// logging client sends nothing.
		ContextHolder.appContext = appContext;
		Class promotionClass = null;
		try
		{ 
			// Loads and initializes the class through the app's class loader; on
			// ClassNotFoundException the error is logged and null is returned.
			promotionClass = Class.forName("net.jalnedor.appdriver.sdk.AppDriverCrossPromotionActivity", true, appContext.getClassLoader()); 
			
		} catch (ClassNotFoundException e)
		{
			SdkUtil.logException("AppDriverFactory", "getPromotionClass", e);
		}		
		return promotionClass;
	}
	/**
	 * Returns the class for a promotion.
	 * @param context Android context
	 * @return AppDriverPromotionActivity
	 */
	public static Class getPromotionClass(Context context)
	{
		Context appContext = context.getApplicationContext();
		ContextHolder.appContext = appContext;
		Class promotionClass = null;
		try
		{ 
			// Same lookup as the cross-promotion getter, for the plain promotion activity.
			promotionClass = Class.forName("net.jalnedor.appdriver.sdk.AppDriverPromotionActivity", true, appContext.getClassLoader()); 

		} catch (ClassNotFoundException e)
		{
			SdkUtil.logException("AppDriverFactory", "getPromotionClass", e);
		}		
		return promotionClass;
	}

	public static AppDriverPromotionOption getPromotionOptionInstance()
	{
		return new AppDriverPromotionOption();
	}
}
