package net.jalnedor.appdriver.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.ContextHolder;

/**
 * Static helpers that queue logging commands to AppDriverLogIntentService. Each does nothing when
 * no application context is available.
 */
public final class AppDriverLogIntentServiceClient {
	
	/**
	  * <p>Stops the session regardless of whether the app is in the foreground.</p>
	  */
	public static void forceStopSession() {
		Context context = ContextHolder.appContext;
		if(context != null) {
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.FORCE_STOP_SESSION);
			context.startService(intent);
		}
	}
	
	/**
	  * <p>Logs an error.</p>
	  */
	public static void logError(String tag, String message, Throwable e) {
		Context context = ContextHolder.appContext;
		if (context != null) {
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.LOG_ERROR);
			// The throwable is serialized into the Intent, so it must be serializable.
			intent.putExtra(AppDriverLogEventExtra.EX_OBJECT, new AppDriverLogEventExtra(tag, message, e));
			context.startService(intent);
		}
	}

	/**
	  * <p>Activity can call this method to set the eventName to log.</p>
	  * @param eventName eventName you want to log.
	  */
	public static void logEvent(String eventName) {
		Context context = ContextHolder.appContext;
		if(context != null) {
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.LOG_EVENT);
			intent.putExtra(AppDriverLogEventExtra.EX_OBJECT, new AppDriverLogEventExtra(eventName));
			context.startService(intent);
		}
	}

	/**
	  * <p>Activity can call this method to set the eventName/keyValues to log.</p>
	  * @param eventName eventName you want to log.
	  * @param paramHashMap Map composed of keyNames and keyValues.
	  */
	public static void logEvent(String eventName, Map paramHashMap) {
		Context context = ContextHolder.appContext;
		if(context != null) {
			// The map is serialized with the extra, so its keys and values must be serializable.
			AppDriverLogEventExtra extra = new AppDriverLogEventExtra(eventName, paramHashMap);
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.LOG_EVENTS);
			intent.putExtra(AppDriverLogEventExtra.EX_OBJECT, extra);
			context.startService(intent);
		}
	}
	/**
	  * <p>Starts a logging session.</p>
	  */
	public static void startSession() {
		Context context = ContextHolder.appContext;
		if(context != null) {
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.START_SESSION);
			context.startService(intent);
		}
	}

	/**
	  * <p>Stops the logging session.</p>
	  */
	public static void stopSession() {
		Context context = ContextHolder.appContext;
		// The service ends the session only when the app is not in the foreground;
		// forceStopSession skips that check.
		if(context != null) {
			Intent intent = new Intent(context, AppDriverLogIntentService.class);
			intent.putExtra(AppDriverLogEventExtra.COMMAND, AppDriverLogEventExtra.STOP_SESSION);
			context.startService(intent);
		}
	}	
}
