/*
 * Holds request URLs; commonQuery is built once, when the class initializes, so later changes to
 * the PhoneMessage fields do not reach these strings.
 */
package com.velnorix.gameplugin.http.util;

import com.velnorix.gameplugin.utils.PhoneMessage;

public class HttpConstanst {
	
	
	/**
	 * 常用的get 请求后缀
	 */
	private static String commonQuery = "channelId=" + PhoneMessage.channelId+ "&imei="+PhoneMessage.imei+ "&version="+PhoneMessage.appVersonName;
	
	/**启动广告**/
	public static String URL_TAG_START_AD = "http://plugin.example/client/spirittop/filter?"+commonQuery;

}
