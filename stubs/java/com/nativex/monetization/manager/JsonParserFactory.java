// Stand-in for the ad SDK's JSON parsing (com.nativex.monetization.manager.JsonParserFactory):
// Gson, with null for a null or unreadable body.
package com.nativex.monetization.manager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nativex.common.Log;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.RedeemDeviceBalanceResponseData;

public class JsonParserFactory {
	private static final Gson gson = new Gson();

	public static RedeemDeviceBalanceResponseData getRedeemDeviceBalance(String json) {
		return parse(json, RedeemDeviceBalanceResponseData.class);
	}

	public static GetDeviceBalanceResponseData getAvailableDeviceBalance(String json) {
		return parse(json, GetDeviceBalanceResponseData.class);
	}

	public static <T> T parse(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			Log.e("JsonParserFactory: unreadable " + type.getSimpleName(), e);
			return null;
		}
	}
}
