/*
 * Background service that carries out session logging commands sent by the logging client. Each
 * intent holds a command string and, for event and error commands, an AppDriverLogEventExtra;
 * onHandleIntent matches the command and calls the matching SessionLogger method. Nothing happens
 * when logging is disabled, when the extras or the command are missing, or when the command is
 * unknown.
 */
package net.jalnedor.appdriver.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.util.List;

import net.jalnedor.appdriver.sdk.compress.SessionLogger;
import net.jalnedor.appdriver.sdk.compress.SdkUtil;

public class AppDriverLogIntentService extends IntentService {

	/**
	 * The no-argument constructor lets the system create the service when it is started by intent.
	 */
	public AppDriverLogIntentService() {
		super("AppDriverLogIntentService");
	}
	public AppDriverLogIntentService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (SdkUtil.isLoggingEnabled())
		{
			try {
				Bundle extras = intent.getExtras();
				if(extras != null)
				{
					String command = extras.getString(AppDriverLogEventExtra.COMMAND);
					if(command != null)
					{
						if(command.equals(AppDriverLogEventExtra.START_SESSION))
							SessionLogger.startSession();
						else if (command.equals(AppDriverLogEventExtra.LOG_EVENT)) {
							// If EX_OBJECT is missing, extra is null and the call throws a
							// NullPointerException, which the catch below logs.
							AppDriverLogEventExtra extra = (AppDriverLogEventExtra) extras.getSerializable(AppDriverLogEventExtra.EX_OBJECT);
							SessionLogger.logEvent(extra.getEventName());
						}
						
						else if (command.equals(AppDriverLogEventExtra.LOG_EVENTS)) {
							AppDriverLogEventExtra extra = (AppDriverLogEventExtra) extras.getSerializable(AppDriverLogEventExtra.EX_OBJECT);
							SessionLogger.logEvents(extra.getEventName(), extra.getParams());
						}	
						
						else if (command.equals(AppDriverLogEventExtra.LOG_ERROR)) {
							AppDriverLogEventExtra extra = (AppDriverLogEventExtra) extras.getSerializable(AppDriverLogEventExtra.EX_OBJECT);
							SessionLogger.logError(extra.getTag(), extra.getMessage(), extra.getThrowable());
						}	
						
						else if(command.equals(AppDriverLogEventExtra.STOP_SESSION)) {
							// Only stop the session when the app is no longer in the foreground
							ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							// If this list is null, the loop throws and the catch below logs it.
							List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
							int pid = Process.myPid();
							// Defaults to true, so if this process is not found in the list the
							// session is kept.
							Boolean isAppOnForeground = true;
							for (RunningAppProcessInfo pi : processInfos) {
								if (pi.pid == pid) {
									// Any importance other than foreground, for instance
									// background, counts as not in the foreground and leads to the
									// stop below.
									if (pi.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
										isAppOnForeground = false;
									}
									break;
								}
							}
							if (!isAppOnForeground){
								SessionLogger.stopSession();	
							}
						}	
						
						else if(command.equals(AppDriverLogEventExtra.FORCE_STOP_SESSION))
							SessionLogger.stopSession();
					}
				}
			} catch (NullPointerException e) {
				// Only null pointer failures, such as a missing extra object, are caught; they are
				// logged and that intent is dropped.
				SdkUtil.logException("AppDriverLogIntentService", "null pointer error", e);
			}
		}
	}

}
