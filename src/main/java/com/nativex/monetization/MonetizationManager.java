package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.nativex.common.Log;
import com.nativex.common.billingtracking.BillingCallback;
import com.nativex.common.billingtracking.BillingInputs;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.listeners.BannerCreated;
import com.nativex.monetization.listeners.ClickListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnInterstitialDownloadComplete;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import java.util.List;

/**
 * Static facade over one MonetizationSDK. Most methods call checkInstance first. enableLogging,
 * setCurrencyListener, trackInAppPurchase, endSession, release and isInitialized do not.
 */
public class MonetizationManager {

	private static MonetizationManager instance;
	private MonetizationSDK monetarizationSDK;

    /**
     * The static field is set here, before the caller assigns monetarizationSDK. If the
     * MonetizationSDK constructor throws, instance stays set with a null SDK. Later calls then
     * pass checkInstance and fail inside it.
     */
    private MonetizationManager(){
        instance = this;
    }

    /**
     * Throws NullPointerException, not IllegalStateException, so callers that guard against use
     * before initialize must catch that type.
     */
    private static void checkInstance(){
        if(instance == null){
            throw new NullPointerException("MonetizationManager not initialized. Please call MonetizationManager.initialize() first.");
        }

    }

    /**
     * Initializes the MonetizationManager with the given context and data required to identify your application.
     * @param context
     * @param applicationName
     * @param appId
     * @param publisherUserId
     * @param packageName
     */
    public static void initialize(Context context, String applicationName, int appId, String publisherUserId, String packageName){
    	// The local variable named instance shadows the static field. The static field is set only
    	// by the constructor call.
    	ApplicationInputs data = new ApplicationInputs();
    	data.setApplicationName(applicationName);
    	data.setAppId(appId);
    	data.setPublisherUserId(publisherUserId);
    	data.setPackageName(packageName);
    	// A repeated initialize replaces the held instance. The previous SDK's release() is not
    	// called here, so call release() first if its resources should be freed.
    	MonetizationManager instance = new MonetizationManager();
    	instance.monetarizationSDK = new MonetizationSDK(context, data);

    }

    /**
     * Initializes the MonetizationManager with the given context and data required to identify your application.
     * @param context
     * @param appData
     */
    public static void initialize(Context context, ApplicationInputs appData){
    	// As in the other overload, the local instance shadows the static field. The constructor
    	// publishes the object before the SDK is attached.
    	MonetizationManager instance = new MonetizationManager();
    	instance.monetarizationSDK = new MonetizationSDK(context, appData);
    }

    /**
     * Is used to query whether the initialize() method was called.
     */
    public static boolean isInitialized(){
        // Becomes true as soon as the constructor runs, and false again after release().
        return (instance != null);
    }


    /**
     * Check for rate my app settings and show the rating dialog.
     * @param activity
     * @param di
     * @param clickListener
     */
    public static void rateMyApp(Activity activity, DialogInputs di, ClickListenerBase clickListener){
        checkInstance();
        instance.monetarizationSDK.rateMyApp(activity, di, clickListener);
    }

    /**
     * Check for upgrade my app settings and show the upgrade dialog.
     * @param activity
     * @param di
     * @param clickListener
     */
    public  static void upgradeMyApp(Activity activity, DialogInputs di,ClickListenerBase clickListener) {
        checkInstance();
        instance.monetarizationSDK.upgradeMyApp(activity, di, clickListener);
    }

    /**
     * Get the latest pending balances
     * @param context
     * @param callback
     */
    public static void getAvailableBalances(Context context, ResponseListener callback){
        checkInstance();
        instance.monetarizationSDK.getAvailableBalances(context, callback);
    }

    /**
     * Shows the offerwall
     */
    public static void showOfferWall()
    {
        checkInstance();
        instance.monetarizationSDK.showOfferWall();
    }

    /**
     * Shows a dialog displaying the featured offer, if available.
     * @param activity Activity to show the dialog in.
     */
    public static void showFeaturedOfferDialog(Activity activity){
        checkInstance();
        instance.monetarizationSDK.showFeaturedOffer(activity);
    }

    /**
     * Shows an Interstitial advertising the featured offer.
     * @param activity
     */
    public static void showFeaturedOfferInterstitial(Activity activity){
        checkInstance();
        instance.monetarizationSDK.showFeaturedOfferInterstitial(activity);
    }

    /**
     * Use to set a listener in order for the Manager to provide currency notifications and to control the redeem process.
     * @param currencyListenerBase
     */
    public static void setCurrencyListener(CurrencyListenerBase currencyListenerBase){
        // No checkInstance here: the listener goes into shared data, so it can be set before
        // initialize.
        MonetizationSharedDataManager.setCurrencyListener(currencyListenerBase);
    }

    /**
     * Redeems any pending currency using the listener set with setCurrencyListener().
     * @param activity - the activity from which this was initiated.
     */
    public static void redeemCurrency(Activity activity){
    	// Passes whatever listener is stored at call time, which is null if setCurrencyListener
    	// was never called.
    	redeemCurrency(activity, MonetizationSharedDataManager.getCurrencyListener());
    }

    /**
     * Overload to the method with the same name, this one allows to specify a listener on the fly for the redeem process.
     * @param currencyListener - the listener to be used for this redeem operation.
     */
    public static void redeemCurrency(Activity activity, CurrencyListenerBase currencyListener){
        checkInstance();
        instance.monetarizationSDK.redeemCurrency(activity, currencyListener);
    }
    
    /**
     * Overload to the method with the same name, this one allows to specify a listener on the fly for the redeem process and if to show the confirmation dialog.
     * @param currencyListener - the listener to be used for this redeem operation.
     * @param showConfirmationDialog - if to show the dialog confirming the Coin redeem.
     */
    public static void redeemCurrency(Activity activity, CurrencyListenerBase currencyListener, boolean showConfirmationDialog){
        checkInstance();
        instance.monetarizationSDK.redeemCurrency(activity, currencyListener, showConfirmationDialog);
    }

    /**
     * Shows an interstitial if one is available.
     * @param context
     */
    public static boolean showInterstitial(Context context){
        checkInstance();
        return instance.monetarizationSDK.showInterstitial(context);
    }
    
    /**
     * With cacheAsPending true, the downloaded interstitial is kept for showPendingInterstitial
     * instead of being shown right away.
     */
    public static boolean showInterstitial(Context context, OnInterstitialDownloadComplete onInterstitialDownloadComplete, boolean cacheAsPending){
    	checkInstance();
    	return instance.monetarizationSDK.showInterstitial(context, onInterstitialDownloadComplete, !cacheAsPending);
    }

    /**
     * After caching an interstitial using showInterstitial(context, listener, true) use this to show it.
     * @param context
     */
    public static boolean showPendingInterstitial(Context context) {
    	checkInstance();
    	return instance.monetarizationSDK.showPendingInterstitial(context);
	}
    
    /**
     * Shows the non-reward web offerwall.
     */
    public static boolean showNonRewardWebOfferWall(){
        checkInstance();
    	return instance.monetarizationSDK.showNonRewardWebOfferWall();
    }

    /**
     * Creates a non-reward banner.
     * @param context - required for loading the banner resources.
     * @param callback - callback for returning the created banner.
     * @param waitForCachedIfNoBanner - whether a new banner is requested when none is cached.
     */
    public static boolean showNonRewardBanner(Context context, BannerCreated callback, boolean waitForCachedIfNoBanner){
        checkInstance();
        return instance.monetarizationSDK.createNonRewardBanner(context, callback, waitForCachedIfNoBanner);
    }

	/**
	 * Creates a non-reward banner.
	 * @param context - required for loading the banner resources.
	 * @param callback - callback for returning the created banner.
	 */
    public static boolean showNonRewardBanner(Context context, BannerCreated callback){
        checkInstance();
        return instance.monetarizationSDK.createNonRewardBanner(context, callback);
    }

	/**
	 * Creates and shows a non-reward banner inside the given layout container.
	 * @param parentView - Layout container within which the banner will be placed
	 * @param layoutParams - LayoutParams of parentView to hold the banner.
	 * @param viewPosInParent - position of the banner within parentView.
	 */
    public static boolean showNonRewardBanner(ViewGroup parentView, ViewGroup.LayoutParams layoutParams, int viewPosInParent){
        checkInstance();
        return instance.monetarizationSDK.createNonRewardBanner(parentView, layoutParams, viewPosInParent);
    }

    /**
     * Creates and shows a non-reward banner inside the given container view.
     * @param activity - the activity that holds the container.
     * @param containerId - id of the ViewGroup the banner is added to.
     * @param layoutParams - Used by the banner upon creation.
     * @param index - position of the banner within the container.
     */
    public static boolean showNonRewardBanner(Activity activity, int containerId, ViewGroup.LayoutParams layoutParams, int index){
        checkInstance();
        return instance.monetarizationSDK.createNonRewardBanner(activity, containerId, layoutParams, index);
    }

    /**
     * Destroys the non-reward banner.
     */
    public static void destroyNonRewardBanner(){
        checkInstance();
        instance.monetarizationSDK.destroyNonRewardBanner();
    }

    /**
     * Shows the web offerwall.
     */
    public static boolean showWebOfferWall(){
        checkInstance();
        return instance.monetarizationSDK.showWebOfferWall();
    }

    /**
     * Creates a session.
     */
    public static void createSession(){
        // A null delegate means no callback when the session is created.
        createSession(null);
    }

    /**
     * Creates a session.
     * @param sessionCreationDelegate - a listener that is called when the session is created.
     */
    public static void createSession(SessionListener sessionCreationDelegate){
        checkInstance();
        instance.monetarizationSDK.createSession(sessionCreationDelegate);
    }
    
    /**
     * Ends the current session.
     */
    public static void endSession()
    {
    	// Does nothing before initialize or after release, instead of throwing like most methods
    	// here.
    	if (instance != null) {
    		instance.monetarizationSDK.endSession();
    	}
    }

    /**
     * Requests the featured offer and updates the cache with latest data.
     * @param context - context to initiate the request.
     * @param callback - (optional)callback for the response.
     */
    public static void getAndCacheFeaturedOffer(Context context, ResponseListener callback)
    {
        checkInstance();
        instance.monetarizationSDK.getAndCacheFeaturedOffer(context, callback);
    }

    /**
     * Displays the cached featured offer.
     * Used after requesting the offer using @getAndCacheFeaturedOffer
     * @param activity - the activity to display the offer dialog in.
     */
    public static void showCachedFeaturedOffer(Activity activity)
    {
        checkInstance();
        instance.monetarizationSDK.showCachedFeaturedOffer(activity);

    }

    /**
     * Shows a Banner advertising the featured offer.
     * @param parentView -  Reference to parent layout you want FeaturedOffer Banner to be placed.
     * @param layoutParams - LayoutParams to hold FeaturedOfferBanner.
     * @param index - position of the banner within parentView.
     */
    public static void showFeaturedOfferBanner(ViewGroup parentView, ViewGroup.LayoutParams layoutParams, int index){
        checkInstance();
        instance.monetarizationSDK.showFeaturedOfferBanner(parentView, layoutParams, index);
    }

    /**
     * Use to set banner layout parameters
     * @param params
     */
    public static void setFeaturedOfferBannerLayoutParams(ViewGroup.LayoutParams params){
        checkInstance();
        instance.monetarizationSDK.setFeaturedOfferBannerLayoutParams(params);
    }

    /**
     * Sets the visibility of Nativex's Banner
     * @param visibility - Possible values are View.VISIBLE, View.INVISIBLE, View.GONE
     */
    public  static void setFeaturedOfferBannerVisibility(int visibility)
    {
        checkInstance();
        instance.monetarizationSDK.setFeaturedOfferBannerVisibility(visibility);
    }

    /**
     * Releases all resources allocated by the MonetizationManager.
     */
    public static void release() {
    	// The SDK is released before the reference is cleared. Afterwards, guarded calls throw
    	// until initialize is called again.
    	if (instance != null) {
    		instance.monetarizationSDK.release();
    		instance = null;
    	}
    }

    /**
    * Tracks an in application purchase.
    * @param inputs - the purchase data
    */
    public static void  trackInAppPurchase(BillingInputs inputs){
        // Needs no initialize; tracking goes straight to BillingCallback. inputs must not be null.
        BillingCallback.trackPurchase(inputs.getStoreProductId(),
        							  inputs.getStoreTransactionId(),
        							  inputs.getStoreTransactionTimeUTC(),
        							  inputs.getCostPerItem(),
        							  inputs.getCurrencyLocale(),
        							  inputs.getQuantity(),
        							  inputs.getProductTitle());
    }
    
    public static void trackInAppPurchase(final String storeProductId,
            final String storeTransactionId, 
            final String storeTransactionTimeUTC, 
            final float costPerItem,
            final String currencyLocale,
            final int quantityPerTransaction,
            final String productTitle) {
    	// Same path as the BillingInputs overload, with the values passed individually and no
    	// initialization check.
    	BillingCallback.trackPurchase(storeProductId,
				  				      storeTransactionId,
				  				      storeTransactionTimeUTC,
				  				      costPerItem,
				  				      currencyLocale,
				  				      quantityPerTransaction,
				  				      productTitle);
    }

    public static void enableLogging(boolean shouldLog){
        // Works before initialize, so logging can be turned on for the initialization itself.
        Log.enableLogging(shouldLog);
    }
    
    /**
     * Sets the interstitial theme Id.
     * @param themeId
     */
    public static void setInterstitialThemeId(int themeId) {
    	checkInstance();
        instance.monetarizationSDK.setInterstitialThemeId(themeId);
	}

    /**
     * Sets the NonRewardThemeId theme Id.
     * @param themeId
     */
	public static void setNonRewardBannerThemeId(int themeId){
		checkInstance();
        instance.monetarizationSDK.setNonRewardBannerThemeId(themeId);
	}

	/**
	 * Used in order to set a theme to be used for a custom ThemeResource.
	 * @param theme
	 */
	public static void setTheme(Theme theme) {
    	checkInstance();
    	// checkInstance acts only as a guard here. The theme is stored in ThemeManager, not on the
    	// SDK instance.
    	ThemeManager.setTheme(theme);
	}

	public static List<Balance> transferBalances(Context context, boolean shouldShowDialog) {
		checkInstance();
		// Returns the SDK's list unchanged. Requires initialize.
		return instance.monetarizationSDK.transferBalances(context, shouldShowDialog);
	}

	/**
	 * returns the user's session id.
	 */
	public static long getSessionId(){
		checkInstance();
		// Throws if called before initialize or after release.
		return instance.monetarizationSDK.getSessionId();
	}

    /**
     * Sets the listener notified of SDK results.
     *
     * @param callback
     */
    public static void setSDKResultListener(OnSDKResult callback){
	    checkInstance();
	    // Requires initialize; the listener is held by the current SDK instance.
	    instance.monetarizationSDK.setSDKResultListener(callback);
    }
}
