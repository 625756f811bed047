package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.common.Log;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.business.RedeemDeviceBalanceResponseData;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.listeners.BannerCreated;
import com.nativex.monetization.listeners.ClickListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnInterstitialDownloadComplete;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.BannerManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.DialogManager;
import com.nativex.monetization.manager.JsonParserFactory;
import com.nativex.monetization.manager.ManagementService;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;
import com.nativex.monetization.nonreward.NonRewardBanner;
import com.nativex.monetization.nonreward.NonRewardManager;
import com.nativex.monetization.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Main engine of the SDK
 * 
 */
public class MonetizationSDK {
    /**
     * Action id: Rate the app.
     */
    public static final int ACTION_RATE_APP = 100;

    /**
     * Action id: Upgrade the app.
     */
    public static final int ACTION_UPGRADE_APP = 101;

    /**
     * Initializes the SDK and starts a session
     * 
     * @param context
     *            reference to the application context
     * @param appId
     *            the id of the application
     * @param applicationName
     *            a unique name that identifies the application
     * @param packageName
     *            the name of the package
     * @param publisherUserId
     *            publisher user id
     */
    public MonetizationSDK(Context context, int appId, String applicationName, String packageName,
            String publisherUserId) {

        // Passes true, so this constructor also starts a session, with no listener.
        initialize(context, appId, applicationName, packageName, publisherUserId, true);
    }

    /**
     * Just initializes the SDK, does not start a session
     * 
     * @param context
     *            reference to the application context
     * @param inputs
     *            ApplicationInputs object already filled with the appId, applicationName, packageName and publisherUserId
     */
    public MonetizationSDK(Context context, ApplicationInputs inputs) {
        // Checked here because initialize dereferences inputs first. A null would otherwise
        // surface as a NullPointerException without the logged message.
        if (inputs == null) {
            Log.e("Inputs cannot be null in MonetizationSDK.intialize().");
            throw new IllegalArgumentException("Inputs cannot be null in MonetizationSDK.intialize().");
        }
        
        // Passes false, so no session exists after this constructor. createSession() must be
        // called before getSessionId returns anything but -1 or the web offer walls can open.
        initialize(context, inputs.getAppId(), inputs.getApplicationName(), 
                inputs.getPackageName(), inputs.getPublisherUserId(), false);
    }
    
    /**
     * Creates a non reward banner. If success, it is added to the given container
     * 
     * @function
     * @param activity
     * @param containerId id of the parent ViewGroup
     * @param lp optional LayoutParams for the view
     * @param index optional index to add the view inside the parent.
     * @returns {boolean} returns true if the request was success.
     */
    public boolean createNonRewardBanner(Activity activity, int containerId, final ViewGroup.LayoutParams lp, final int index) {
        // These argument checks are outside the try, so bad arguments reach the caller as
        // IllegalArgumentException instead of a false return.
        if(activity == null) {
            throw new IllegalArgumentException("The activity is null");
        }
        
        //Grab the reference to the parent
        View parentView = activity.findViewById(containerId);
        if(parentView == null) {
            throw new IllegalArgumentException("The index for the parent ViewGroup of the banner provided is invalid.");
        }
        
        //Check for ViewGroup type
        if(parentView instanceof ViewGroup == false) {
            throw new IllegalArgumentException("The view with index "+containerId+" is not an instance of ViewGroup.");
        }
        
        //Create Non Reward Banner
        boolean success = false;
        try {
            // The cast holds because of the instanceof check above.
            success = createNonRewardBanner((ViewGroup) parentView, lp, index);
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in createNonRewardBanner");
            // Reached only if the call throws. A false return has already been reported as code 7
            // by the ViewGroup overload.
            SDKResultManager.actionFailed(7);
        }
        
        return success;
    }
    
    /**
     * Request a non reward banner. When the banner object is received, the listener provided must be called with it.
     * 
     * @function
     * @param context The context application
     * @param bannerListener The listener that will be called with the banner object.
     * @returns {boolean} returns true if the request was success.
     */
    public boolean createNonRewardBanner(Context context, BannerCreated bannerListener) {
        boolean success = false;
        try {
            success = NonRewardManager.createBanner(context, bannerListener);
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in createNonRewardBanner");
            // On failure the listener is called with null, so a caller waiting on it still gets a
            // callback. Listeners must handle a null view.
            if(bannerListener != null) {
                bannerListener.bannerCreated(null); //return a null object
            }
            SDKResultManager.actionFailed(7);
        }
        return success;
    }

    /**
     * Request a non reward banner. When the banner object is received, the listener provided must be called with it.
     * 
     * @function
     * @param context The context application
     * @param bannerListener The listener that will be called with the banner object.
     * @param waitForCachedIfNoBanner if true the sdk will ask for a new banner from the server if no cached one is present.
     *            If false, it will just leave the listener to be used when the sdk updates the cache.
     * @returns {boolean} returns true if the request was success.
     */
    public boolean createNonRewardBanner(Context context, BannerCreated bannerListener, boolean waitForCachedIfNoBanner) {
        boolean success = false;
        try {
            success = NonRewardManager.createBanner(context, bannerListener, waitForCachedIfNoBanner);
        }
        catch(Exception e) {
            // Unlike the two-argument overload, the listener is not called on an exception; only
            // code 7 is reported.
            Log.e("MonetizationSDK: Exception caught in createNonRewardBanner");
            SDKResultManager.actionFailed(7);
        }
        return success;
    }

    /**
     * Creates a non reward banner. If success, it is added to the given container
     * 
     * @function
     * @param container
     * @param lp optional LayoutParams for the view
     * @param index optional index to add the view inside the parent.
     * @returns {boolean} returns true if the request was success.
     */
    public boolean createNonRewardBanner(final ViewGroup container, final ViewGroup.LayoutParams lp, final int index) {
        if(container != null) {
            try {
                // This listener runs later, when the banner arrives. That is why lp, index and
                // container are final and captured here. A null view is ignored silently: nothing
                // is added and no failure is reported.
                BannerCreated bannerListener = new BannerCreated() {
                    public void bannerCreated(View view) {
                        if(view != null) {
                            try {
                                if(view instanceof NonRewardBanner) {
                                    //If there are LayoutParams set them on the view
                                    if(lp != null) {
                                        view.setLayoutParams(lp);
                                    }
                                    
                                    ((NonRewardBanner)view).setParent(container);
                                    
                                    // findViewById searches the container and its descendants. The
                                    // add is skipped only when the view found under that id is
                                    // this same banner. Adding a view that already has a parent
                                    // throws IllegalStateException, and the catch below would
                                    // report that as code 7.
                                    if(container.findViewById(324243) != view) { // to make sure we don't add it twice
                                        //If index is valid, use it to add the view. Otherwise just add it.
                                        if(index >= 0) {
                                            // A non-negative index must not exceed the container's
                                            // child count. Otherwise addView throws
                                            // IndexOutOfBoundsException, which is caught below and
                                            // reported as code 7. Every negative index appends at
                                            // the end.
                                            container.addView(view, index);
                                        }
                                        else {
                                            container.addView(view);
                                        }
                                    }

                                    // Returning here skips the failure report. Only a non-banner
                                    // view or an exception inside the block falls through to code
                                    // 7.
                                    return; //all done, can return
                                }
                            }
                            catch(Exception e) {
                                Log.e("MonetizationSDK: Exception caught in createNonRewardBanner listener", e);
                            }
                            
                            //If the view is not a banner, or there were exceptions above, let the publisher know it failed.
                            SDKResultManager.actionFailed(7);
                            
                        }
                    }
                };
                
                // The true flag requests a new banner from the server when none is cached. The
                // return value says only that the request was made; the view itself is added later
                // by the listener.
                return NonRewardManager.createBanner(container.getContext(), bannerListener, true);
            }
            catch(Exception e) {
                Log.e("MonetizationSDK: Exception caught in createNonRewardBanner");
            }
        }
        
        // Reached for a null container or for an exception while making the request.
        SDKResultManager.actionFailed(7);
        
        return false;
    }

    /**
     * Starts a Session with the server
     * 
     * @function
     */
    public void createSession() {
        createSession(null);
    }

    /**
     * Starts a Session with the server, the session listener parameter is called when the session is created/expired/or failed to create
     * 
     * @function
     * @param listener
     */
    public void createSession(SessionListener listener) {
        // Exceptions are only logged. Without a listener the caller gets no signal that the
        // session failed.
        try {
            SessionManager.createSession(listener);
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in createSession()", e);
        }
    }
    /**
     * Destroys the non reward banner.
     * 
     * @function
     */
    public void destroyNonRewardBanner() {
        NonRewardManager.destroyBanner();
    }
    /**
     * Dismisses the Featured Offer Banner if it was displayed. 
     * 
     * @function
     */
    public void dismissFeaturedOfferBanner() {
        BannerManager.release();
    }

    /**
     * If enabled, allows the logging of the sdk messages to android log.
     * 
     * 
     * @function
     * @param shouldLog
     */
    public void enableLogging(boolean shouldLog) {
        Log.enableLogging(shouldLog);
    }

    /**
     * Ends the current Session with the server
     * 
     * @function
     */
    public void endSession() {
        try {
            SessionManager.endSession();
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in endSession()", e);
        }
    }

    /**
     * Fetches the Featured Offer from the server and caches it without showing it
     * 
     * @function
     * @param context
     * @param responseListener
     */
    public void getAndCacheFeaturedOffer(Context context, ResponseListener responseListener) {
        // The featured offer type must be stored before getFeaturedOffer is called.
        // showFeaturedOffer and showFeaturedOfferInterstitial use the same call, and the stored
        // type is the only difference between them here.
        try {
            //Set the response listener
            MonetizationSharedDataManager.setFeaturedAlertListener(responseListener);

            //Get an instance of the NetworkConnectionManager
            NetworkConnectionManager connectionManager = NetworkConnectionManager.getInstance(context);

            //If there is any kind of network avaialble
            if(connectionManager.isConnected()) {
                //Set the featured offer type
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_HIDE);

                //Get the Featured offer from the server, cache it, but do not show it
                ServerRequestManager.getInstance().getFeaturedOffer(context);

                //Exit
                return;
            }
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in getAndCacheFeaturedOFfer", e);
        }

        // Reached when offline or after an exception. The listener is told false and code 3 is
        // reported in both cases.
        if(responseListener != null) {
            MonetizationSharedDataManager.setFeaturedAlertListener(responseListener);

            //If there is no network available, let the developer know about it
            responseListener.onComplete(false);
        }

        SDKResultManager.actionFailed(3);
    }

    /**
     * If there is no stored balance it will make a query to the server with the list of eligible balances for this device. If there are balances stored it will just return
     * @function
     * 
     */
    public void getAvailableBalances(Context context, ResponseListener listener) {
        try {
            //Check to see if we already have any balance stored from the GetDeviceBalance call
            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(context);
            String data = preferenceManager.loadRedeemBalance();
            
            // A null result from the parser is treated as "no stored balance" and triggers a
            // server fetch.
            RedeemDeviceBalanceResponseData deviceBalance = JsonParserFactory.getRedeemDeviceBalance(data);
            
            if(deviceBalance == null) {
                Log.d("MonetizationSDK.getAvailableBalances(): There are no stored balances. Running GetDeviceBalance call");
                // Get the available balances from the server, and cache them
                ServerRequestManager.getInstance().getDeviceBalanceAndCache(context, listener);
            }
            else {
                // Balances stored by an earlier fetch are not fetched again. They stay until
                // transferBalances clears them.
                SDKResultManager.actionComplete(9);
                
                //If there is a listener, let it know the balances are available
                if(listener != null) {
                    listener.onComplete(true);
                }
                
                Log.e("MonetizationSDK.getAvailableBalances() -> There are balances already available. Please call MonetizationSDK.transferBalances().");
            }
        }
        catch(Exception e) {
            //Make sure to call the listener in case of exceptions 
            if(listener != null) {
                // The listener gets false for any exception, including one thrown by the fetch
                // call itself.
                listener.onComplete(false);
            }
            Log.e("MonetizationSDK: Exception caught in getAvailableBalances", e);
            SDKResultManager.actionFailed(9);
        }
    }

    /**
     * returns Session ID if a session is started or else -1
     * 
     * @function
     * @returns {long}
     */
    public long getSessionId() {
        // -1 means no session; callers should check for it before using the id.
        if(SessionManager.hasSession()) {
            return SessionManager.getSessionId();
        }
        else {
            return -1;
        }
    }

    /**
     * Initializes the SDK and optionally starts a session
     * 
     * @param context
     * @param appId
     * @param applicationName
     * @param packageName
     * @param publisherUserId
     * @param startSession
     */
    protected void initialize(Context context, int appId, String applicationName, String packageName, String publisherUserId, boolean startSession) {
        // Uses android.util.Log directly, so this line is written even when enableLogging(false)
        // was called.
        android.util.Log.i("nativeX", "Using NativeX MonetizationSDK version 4.1.1");

        //Verify context
        if(context == null) {
            Log.e("Context cannot be null in MonetizationSDK.intialize().");
            throw new IllegalArgumentException("Context cannot be null in MonetizationSDK.intialize().");
        }

        // Null names become empty strings, so the stored values are never null after initialize.
        if(applicationName == null) {
            applicationName = "";
        }

        if(publisherUserId == null) {
            publisherUserId = "";
        }

        //Verify appId
        if(appId <= 0) { 
            // Zero and negative ids are rejected, e.g. "0 is not a valid application id."
            String errorMessage = appId + " is not a valid application id.";
            Log.e(errorMessage); 
            throw new IllegalArgumentException(errorMessage);
        }

        //Verify package name
        if(packageName == null || packageName.trim().equals("")) {
            // Whitespace-only names are rejected too, because of the trim.
            Log.e("Package name cannot be empty or null.");
            throw new IllegalArgumentException("Package name cannot be empty or null.");
        }

        //Set the sdk properties in the shared data manager
        MonetizationSharedDataManager.setContext(context.getApplicationContext());
        // Nothing is stored until every check above has passed, so a rejected call leaves any
        // earlier configuration in place. The application context is stored rather than the given
        // context, so an Activity passed in isn't held.
        MonetizationSharedDataManager.setAppId(appId);
        MonetizationSharedDataManager.setApplicationName(applicationName);
        MonetizationSharedDataManager.setPublisherUserId(publisherUserId);
        MonetizationSharedDataManager.setPackageName(packageName);

        //Initialize the shared preference manager
        new SharedPreferenceManager(context);

        // The session is created without a listener, so its result is not reported back.
        if(startSession) {
            //Start a session
            createSession();
        }
    }

    /**
     * Generate a rate my app dialog with the provided dialog inputs
     * 
     * @function
     * @param activity
     * @param dialogInputs
     * @param listener
     */
    public void rateMyApp(Activity activity, DialogInputs dialogInputs, ClickListenerBase listener) {
        try {
            // The package and application names come from the values stored by initialize, not
            // from dialogInputs.
            String packageName = MonetizationSharedDataManager.getPackageName();
            String applicationName = MonetizationSharedDataManager.getApplicationName();

            //Verify package name
            if(packageName == null || packageName.trim().equals("")) {
                // Caught below and turned into code 10; it never reaches the caller. A null
                // dialogInputs ends the same way.
                throw new NullPointerException("Package name cannot be empty or null in dialog inputs.");
            }

            String currencyName = dialogInputs.getCurrencyName() == null ? "Currency" : dialogInputs.getCurrencyName();

            String currencyNameLowerCase = dialogInputs.getCurrencyName() == null ? "currency" : dialogInputs.getCurrencyName();
                    
            String title = "Earn FREE " + currencyName;

            // to avoid null or empty values!
            applicationName = (applicationName == null || applicationName.length() == 0) ? "this app" : applicationName;

            // An amount of 0 shows "free". For example, amount 50 with currency "Gems" gives
            // "...please rate it and earn 50 Gems." under the title "Earn FREE Gems".
            String message = "If you like " + applicationName + ", please rate it and earn "
                    + (dialogInputs.getCurrencyAmount() == 0 ? "free" : (""+dialogInputs.getCurrencyAmount())) + " " + currencyNameLowerCase + ".";

            // 10 is also the code reported by the catch below.
            DialogManager.getInstance().showRateUpgradeDialog(activity, dialogInputs.getIcon(), title, message, "Rate", packageName, listener,
                    10, ACTION_RATE_APP);
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in rateMyApp()", e);
            SDKResultManager.actionFailed(10);
        }
    }

    /**
     * Shows a progress dialog and consumes the balance if exists. This transfers all available balances for the user's current device to the balance that is tied to the provided appId. Upon
     * completion of the redeem request, the balances are reset to zero. The result of this request will be delivered through the provided CurrencyListenerBase.
     * 
     * @function
     * @param activity the application Activity
     * @param listener The CurrencyListenerBase to receive events of the redeemCurrency.
     */
    public void redeemCurrency(Activity activity, CurrencyListenerBase listener) {
        // Defaults showDialog to true.
        redeemCurrency(activity, listener, true);
    }

    /**
     * Shows a progress dialog and consumes the balance if exists. This transfers all available balances for the user's current device to the balance that is tied to the provided appId. Upon
     * completion of the redeem request, the balances are reset to zero. The result of this request will be delivered through the provided CurrencyListenerBase.
     * 
     * @function
     * @param activity the application Activity
     * @param listener The CurrencyListenerBase to receive events of the redeemCurrency.
     * @param showDialog whether or not to show a message dialog to the user informing them of what happened
     */
    public void redeemCurrency(Activity activity, CurrencyListenerBase listener, boolean showDialog) {
        // A null listener falls back to the one stored by an earlier call, which may itself be
        // null.
        try {
            //Set the rename balance listener.
            if(listener != null) {
                //Set the response listener
                MonetizationSharedDataManager.setCurrencyListener(listener);
            }
            else {
                //Get the existing listener
                listener = MonetizationSharedDataManager.getCurrencyListener();
            }

            //Make sure there is an Internet session
            NetworkConnectionManager connectionManager = NetworkConnectionManager.getInstance(activity);
            // When offline or after an exception, nothing is sent and only code 9 is reported.
            if(connectionManager.isConnected()) {
                //Get the available balances and update the local values. 
                ServerRequestManager.getInstance().getDeviceBalance(activity, listener, showDialog);
                return; //Do not go any further
            }
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in redeemCurrency()", e);
        }

        //If there is no network available, let the publisher know about it
        SDKResultManager.actionFailed(9);
    }

    /**
     * Ends the session and releases the resources used by the SDK managers
     * 
     * 
     * @function
     */
    public void release() {
        // All release steps share one try, so an exception stops the remaining steps. It is only
        // logged.
        try {
            //End the session with the server
            ServerRequestManager.getInstance().endSession(null, true);

            //Clear the interstitial shared preferences
            SharedPreferenceManager manager = new SharedPreferenceManager();
            manager.clearInterstitialData();

            //Release the shared pref manager resources
            SharedPreferenceManager.release();

            //Release the management service resources
            ManagementService.getInstance().release();
            
            //Release the ThemeManager resources
            ThemeManager.release();
            
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught while releasing the managers" , e);
        }
    }

    /**
     * Allows to update the width and height of the Featured Offer Banner
     * 
     * @function
     * @param layoutParams
     */
    public void setFeaturedOfferBannerLayoutParams(ViewGroup.LayoutParams layoutParams) {
        BannerManager.setBannerLayoutParams(layoutParams);
    }

    /**
     * Allows to manually set the visibility of the Banner in real time.
     * @param visibility View.VISIBLE, View.GONE or View.INVISIBLE
     */
    public void setFeaturedOfferBannerVisibility(int visibility) {
        BannerManager.setBannerVisibility(visibility);
    }

    /**
     * Sets the theme identified by the given id to the interstitial
     * 
     * @function
     * @param themeId desired id of the theme
     */
    public void setInterstitialThemeId(int themeId) {
        NonRewardManager.setInterstitialTheme(themeId);
    }

    /**
     * Sets the theme identified by the given id to the banner
     * 
     * @function
     * @param themeId the id of the theme
     */
    public void setNonRewardBannerThemeId(int themeId) {
        NonRewardManager.setBannerTheme(themeId);
    }

    /**
     * Allows to set a listener for SDK action results
     * 
     * @function
     */
    public void setSDKResultListener(OnSDKResult onSDKActionResultHandler) {
        MonetizationSharedDataManager.setOnSDKActionResult(onSDKActionResultHandler);
    }

    /**
     * Shows a message dialog of the Featured Offer cached after the call of getAndCacheFeaturedOffer
     * 
     * @function
     * @param activity
     */
    public void showCachedFeaturedOffer(Activity activity) {
        //Wrap into a try catch
        try {
            // The type is reset to 0 whether or not an offer is cached.
            GetFeaturedOfferResponseData offerData =  MonetizationSharedDataManager.getFeaturedOffer();

            //Indicate that there isn't a featured offer being displayed
            MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_DIALOG);

            // The cached offer is removed before the dialog is shown, so each fetched offer can be
            // shown at most once. If the dialog call throws, the offer is already gone and code 3
            // is reported.
            if(offerData != null) {
                //Remove the featured offer from memory
                MonetizationSharedDataManager.setFeaturedOffer(null);

                //Show the dialog with the offer data
                DialogManager.getInstance().showFeaturedOfferDialog(activity, offerData);

                //Exit
                return;
            }
        }catch(Exception e){
            Log.e("MonetizationSDK: Exception caught in showCachedFeaturedOffer", e);
        }

        //Notify the publisher that there was an error
        SDKResultManager.actionFailed(3);

    }

    /**
     * Shows a message dialog of the Featured offer
     * 
     * @function
     * @param activity
     */
    public void showFeaturedOffer(Activity activity) {
        try {
            DensityManager.getDeviceScreenSize(activity);
            
            //Get an instance of the NetworkConnectionManager
            NetworkConnectionManager connectionManager = NetworkConnectionManager.getInstance(activity);

            //Make sure there is an Internet connection
            if(connectionManager.isConnected()) {
                //Set the type of the featured offer
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_DIALOG);

                //Fetch the featured offer info from the server
                ServerRequestManager.getInstance().getFeaturedOffer(activity);

                //Exit
                return;
            }
        }
        catch(Exception e) {
            Log.e("There was a problem calling GetFeaturedOffer", e);
        }

        //If there is no network available, let the publisher know about it
        SDKResultManager.actionFailed(3);
    }

    /**
     * Shows a featured offer window centered in the container view, with the provided layout parameters
     * 
     * @function
     * @param containerView
     * @param lp
     */
    public void showFeaturedOfferBanner(ViewGroup containerView, ViewGroup.LayoutParams lp, int index) {
        // A null containerView throws inside the try and is reported as code 4.
        try {
            //Get an instance of the NetworkConnectionManager
            NetworkConnectionManager connectionManager = NetworkConnectionManager.getInstance(containerView.getContext());
            if(connectionManager.isConnected()) {
                //Set the type of the featured offer
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_BANNER);

                //Create the banner an pass it the container view
                BannerManager.createBanner(containerView, lp, index);

                //Fetch the featured offer info from the server
                ServerRequestManager.getInstance().getFeaturedOfferBanner();

                //Exit
                return;

            }
            // Offline falls through to the code 4 report below.
            Log.e("No Internet Connectivity");
        }
        catch(Exception e) {
            Log.e("There was a problem calling GetFeaturedOfferBanner", e);
        }

        //If there is no network available, let the publisher know about it
        SDKResultManager.actionFailed(4);
    }

    /**
     * Shows a featured offer interstitial window
     * 
     * @function
     * @param activity
     */
    public void showFeaturedOfferInterstitial(Activity activity) {
        // This fetch stores type 1 but reports failure as code 12.
        try {
            //Get an instance of the NetworkConnectionManager
            NetworkConnectionManager connectionManager = NetworkConnectionManager.getInstance(activity);

            //Make sure there is an Internet connection
            if(connectionManager.isConnected()) {
                //Set the type of the featured offer
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_INTERSTITIAL);

                //Fetch the featured offer info from the server
                ServerRequestManager.getInstance().getFeaturedOffer(activity);

                //Exit
                return;
            }
        }
        catch(Exception e) {
            Log.e("There was a problem calling GetFeaturedOffer", e);
        }

        //If there is no network available, let the publisher know about it
        SDKResultManager.actionFailed(12);
    }

    /**
     * Attempts to display a non-reward interstitial video. Returns true if successful (there is an internet connection to request an interstitial). Otherwise returns false.
     * 
     * @function
     * @param context mainly used to get connection manager
     * @returns {boolean} returns true if the request to download an interstitial was success.
     */
    public boolean showInterstitial(Context context) {
        // No listener is given, and the interstitial plays as soon as it has downloaded.
        return NonRewardManager.createInterstitial(context, null, true);
    }

    /**
     * Tries to download an interstitial. If the download finished and playVideoNow is true, plays the interstitial, otherwise, it wont be shown.
     * 
     * @function
     * @param context
     * @param listener Can be null
     * @param playVideoNow If true, shows the interstitial when download is finished, otherwise, the listener is called.
     * @returns {boolean} returns true if the interstitial is being downloaded.
     */
    public boolean showInterstitial(Context context, OnInterstitialDownloadComplete listener, boolean playVideoNow) {
        return NonRewardManager.createInterstitial(context, listener, playVideoNow);
    }

    /**
     * Shows the non-rewarded Web OfferWall if there is a session and an Internet connection
     * 
     * @function
     */
    public boolean showNonRewardWebOfferWall() {
        try {
            // The else branch runs when either check fails. So a new session is requested even
            // when one already exists and only the network is down. The call still returns false
            // and reports code 5; the caller has to try again later.
            if(SessionManager.hasSession() &&
                    NetworkConnectionManager.getInstance().isConnected()) {

                //Get the base url from the configuration, and the corresponding URL path
                String url = ServerConfig.applyConfiguration("Maap?SessionId=");

                // The session id is appended to whatever applyConfiguration returns. For example,
                // session 12345 gives a URL ending in "Maap?SessionId=12345".
                url += SessionManager.getSessionId();

                //Get the application context
                Context appContext = MonetizationSharedDataManager.getContext();

                //Create and instance of the activity manager
                ActivityManager activityManager = new ActivityManager();
                // The number passed here is the same number this method reports with actionFailed
                // on failure.
                activityManager.startWebOfferWallActivity(appContext, url, 5);

                Log.d("In MonetizationSDK: Showing non-reward Web OfferWall");

                return true;
            }
            else {
                //Make sure that a session is started
                SessionManager.createSession();

                Log.d("In MonetizationSDK: Cannot show non-reward Web OfferWall - No Session");
            }
        }catch(Exception e){
            Log.e("MonetizationSDK: Exception caught while showing non-reward Web OfferWall", e);
        }

        SDKResultManager.actionFailed(5);

        return false;
    }

    /**
     * Shows the rewarded OfferWall
     * 
     * @function
     */
    public void showOfferWall() {
        Log.d("SDK version: 4.1.1");
        
        try {
            // Uses the context stored by initialize. Unlike the web offer walls, no session or
            // network check is made here.
            Context context = MonetizationSharedDataManager.getContext();

            //Create and instance of the activity manager
            ActivityManager activityManager = new ActivityManager();
            activityManager.startOfferWallActivity(context);

            Log.d("In MonetizationSDK: Showing OfferWall");

            return;
        }
        catch(Exception e) {
            Log.e("There was an unexpected exception while showing the OfferWall." , e);
        }

        SDKResultManager.actionFailed(1);
    }

    /**
     * Attempts to play a queued interstitial. Returns true if successful (the interstitial was downloaded already). Otherwise returns false.
     * 
     * @function
     * @param context mainly used to get connection manager
     * @returns {boolean} returns true if the request was queued.
     */
    public boolean showPendingInterstitial(Context context) {
        return NonRewardManager.showPendingInterstitial(context);
    }

    /**
     * Shows the Web OfferWall if there is a session and an Internet connection
     * 
     * @function
     */
    public boolean showWebOfferWall() {
        try {
            // Same pattern as showNonRewardWebOfferWall: any failed check requests a session and
            // reports code 2.
            if(SessionManager.hasSession() &&
                    NetworkConnectionManager.getInstance().isConnected()) {

                //Get the base url from the configuration, and the corresponding URL path
                String url = ServerConfig.applyConfiguration("Afpp?ClickedFromNative=false&SessionId=");

                url += SessionManager.getSessionId();

                //Get the application context
                Context appContext = MonetizationSharedDataManager.getContext();

                //Create and instance of the activity manager
                ActivityManager activityManager = new ActivityManager();
                // The number passed here matches the code this method reports on failure.
                activityManager.startWebOfferWallActivity(appContext, url, 2);

                Log.d("In MonetizationSDK: Showing Web OfferWall");

                return true;
            }
            else {
                //Make sure that a session is started
                SessionManager.createSession();

                Log.d("In MonetizationSDK: Cannot show Web OfferWall - No Session");
            }
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught while showing Web OfferWall", e);
        }

        //Hit the failure action, the web OfferWall cant be shown
        SDKResultManager.actionFailed(2);

        return false;
    }

    /**
     * Check the persistent storage for balances to redeem from other devices in turn returning a list of balances that are to be redeemed. If 'showDialog' is set to true the messages and
     * violations are displayed to the user in a dialog box. Returns an empty list if there is nothing to redeem.
     * 
     * @function
     * @param context
     * @param showDialog    
     */
    public List<Balance> transferBalances(Context context, boolean showDialog) {
        List<Balance> balances = null;

        try {
            //Obtain a reference to the shared preference data manager
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context);

            //Check to see if there are any balances stored
            String balanceData = sharedPreferenceManager.loadBalances();
            String redeemBalanceData = sharedPreferenceManager.loadRedeemBalance();

            //Parse all the data into the objects
            GetDeviceBalanceResponseData deviceBalances = JsonParserFactory.getAvailableDeviceBalance(balanceData);
            // Both stored entries are cleared before the result is checked, so they are consumed
            // even when they are incomplete or cannot be used. If anything later throws, the
            // stored balances are already gone and only code 9 is reported.
            RedeemDeviceBalanceResponseData deviceBalance = JsonParserFactory.getRedeemDeviceBalance(redeemBalanceData);

            //Clear the persisted redeem balance
            sharedPreferenceManager.storeRedeemBalance(null);
            //Clear balances
            sharedPreferenceManager.storeBalances(null);
            

            // Balances are returned only when the redeem data and a non-empty balance list are
            // both present. If either is missing, the list is dropped, because the clears above
            // have already run.
            if(deviceBalance != null && deviceBalances != null && deviceBalances.getBalances() != null && deviceBalances.getBalances().size() > 0) {
                Log.d("MonetizationSDK.trasferBalance: There are balances to be redeemed");
                //Return the balances to be redeemed
                balances = deviceBalances.getBalances();

                //Check if the message is supposed to show or not. 
                if(showDialog) {
                    //Show an alertDialog with the message
                    DialogManager.getInstance().showMessagesDialog(context, deviceBalance.getMessages(), deviceBalance.getViolations(), 9);
                }
                else {
                    //Otherwise, notify the publisher that the transfer was successful
                    SDKResultManager.actionComplete(9);
                }
            }
            else {
                //If there are no balances to redeem, let the publisher know about it
                Log.d("MonetizationSDK.trasferBalance: There are no balances to redeemed");
                SDKResultManager.actionFailed(9);
                balances = new ArrayList<Balance>(1);
            }
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in transferBalances", e);
            SDKResultManager.actionFailed(9);
            balances = new ArrayList<Balance>(1);
        }

        // Never null: every path that doesn't find balances returns a new empty list, so callers
        // can iterate without a null check.
        return balances;

    }

    /**
     * Show an upgrade dialog with the provided dialog inputs
     * 
     * @function
     * @param activity
     * @param dialogInputs
     * @param listener     
     */
    public void upgradeMyApp(Activity activity, DialogInputs dialogInputs, ClickListenerBase listener) {
        try {
            String packageName = MonetizationSharedDataManager.getPackageName();
            String applicationName = MonetizationSharedDataManager.getApplicationName();

            //Verify package name
            if(packageName == null || packageName.trim().equals("")) {
                throw new NullPointerException("Package name cannot be empty or null in dialog inputs.");
            }

            String currencyName = dialogInputs.getCurrencyName() == null ? "Currency" : dialogInputs.getCurrencyName();

            String currencyNameLowerCase = dialogInputs.getCurrencyName() == null ? "currency" : dialogInputs.getCurrencyName();
                    
            String title = "Earn FREE " + currencyName;

            // to avoid null values!
            applicationName = (applicationName == null || applicationName.trim().equals("")) ? "this app" : applicationName;

            String message = "Enable automatic updating of " + applicationName + " at Android Market and earn "
                    + (dialogInputs.getCurrencyAmount() == 0 ? "free" : ("" + dialogInputs.getCurrencyAmount())) + " " + currencyNameLowerCase + ".";

            // 11 is also the code reported by the catch below.
            DialogManager.getInstance().showRateUpgradeDialog(activity, dialogInputs.getIcon(), title, message, "Upgrade", packageName, listener,
                    11, ACTION_UPGRADE_APP);
        }
        catch(Exception e) {
            Log.e("MonetizationSDK: Exception caught in upgradeMyApp()", e);
            SDKResultManager.actionFailed(11);
        }
    }
}
