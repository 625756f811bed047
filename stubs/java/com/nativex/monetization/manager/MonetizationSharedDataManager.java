// Stand-in for the ad SDK's shared state (com.nativex.monetization.manager.
// MonetizationSharedDataManager): the values and listeners the SDK's parts read from each other.
package com.nativex.monetization.manager;

import android.content.Context;

import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;

public class MonetizationSharedDataManager {
	private static Context context;
	private static int appId;
	private static String applicationName;
	private static String publisherUserId;
	private static String packageName;
	private static CurrencyListenerBase currencyListener;
	private static ResponseListener featuredAlertListener;
	private static int featuredOfferType;
	private static GetFeaturedOfferResponseData featuredOffer;
	private static OnSDKResult onSDKActionResult;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		MonetizationSharedDataManager.context = context;
	}

	public static int getAppId() {
		return appId;
	}

	public static void setAppId(int appId) {
		MonetizationSharedDataManager.appId = appId;
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static void setApplicationName(String applicationName) {
		MonetizationSharedDataManager.applicationName = applicationName;
	}

	public static String getPublisherUserId() {
		return publisherUserId;
	}

	public static void setPublisherUserId(String publisherUserId) {
		MonetizationSharedDataManager.publisherUserId = publisherUserId;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void setPackageName(String packageName) {
		MonetizationSharedDataManager.packageName = packageName;
	}

	public static CurrencyListenerBase getCurrencyListener() {
		return currencyListener;
	}

	public static void setCurrencyListener(CurrencyListenerBase currencyListener) {
		MonetizationSharedDataManager.currencyListener = currencyListener;
	}

	public static ResponseListener getFeaturedAlertListener() {
		return featuredAlertListener;
	}

	public static void setFeaturedAlertListener(ResponseListener featuredAlertListener) {
		MonetizationSharedDataManager.featuredAlertListener = featuredAlertListener;
	}

	public static int getFeaturedOfferType() {
		return featuredOfferType;
	}

	public static void setFeaturedOfferType(int featuredOfferType) {
		MonetizationSharedDataManager.featuredOfferType = featuredOfferType;
	}

	public static GetFeaturedOfferResponseData getFeaturedOffer() {
		return featuredOffer;
	}

	public static void setFeaturedOffer(GetFeaturedOfferResponseData featuredOffer) {
		MonetizationSharedDataManager.featuredOffer = featuredOffer;
	}

	public static OnSDKResult getOnSDKActionResult() {
		return onSDKActionResult;
	}

	public static void setOnSDKActionResult(OnSDKResult onSDKActionResult) {
		MonetizationSharedDataManager.onSDKActionResult = onSDKActionResult;
	}
}
