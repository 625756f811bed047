/*
 * Serializable payload that the logging client puts in an intent extra and the logging service
 * reads back. Each constructor fills only the fields one command needs: a name, a name with
 * parameters, or a tag, message and throwable for an error; the remaining fields stay null.
 */
package net.jalnedor.appdriver.sdk;

import java.io.Serializable;
import java.util.Map;

public class AppDriverLogEventExtra implements Serializable {
	
	protected Throwable mThrowable;
	/**
	 * The map and the throwable are serialized with this object, so their contents must be
	 * serializable too.
	 */
	protected Map mParams;
	
	private String eventName;
	private String tag;
	private String message;
	
	public static final String COMMAND = "command";
	public static final String EX_OBJECT = "ex_object";
	public static final String START_SESSION = "startSession";
	public static final String STOP_SESSION = "stopSession";
	public static final String LOG_EVENT = "logEvent";
	public static final String LOG_EVENTS = "logEvents";
	public static final String FORCE_STOP_SESSION = "forceStopSession";
	public static final String LOG_ERROR = "logError";
	
	public AppDriverLogEventExtra(String eventName) {
		this.eventName = eventName;
	}
	
	public AppDriverLogEventExtra(String eventName, Map params) {
		this.eventName = eventName;
		this.mParams = params;
	}
	
	public AppDriverLogEventExtra(String tag, String message, Throwable e) {
		this.tag = tag;
		this.message = message;
		this.mThrowable = e;
	}
	
	final String getEventName() {
		return eventName;
	}

	final Throwable getThrowable() {
		return mThrowable;
	}

	final Map getParams() {
		return mParams;
	}

	final String getTag() {
		return tag;
	}

	final String getMessage() {
		return message;
	}
}
