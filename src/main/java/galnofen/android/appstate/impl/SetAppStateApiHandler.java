/*
 * Handles the result of the "setAppState" call, which backs up one owner's app state (replace
 * false) or restores it (replace true). On success, the returned appState.data entries become
 * encrypted Journal entries, which are passed to the SQLite helper. The helper's result decides
 * whether the owner's AppStateCallback hears of completion or failure. On failure, a backup or
 * restore failure is reported, and a checksum mismatch is reported as a conflict. Every path ends
 * by asking the system-channel AppStateStatusCallback to handle the next queued backup.
 */
package galnofen.android.appstate.impl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.AppStateConflictException;
import galnofen.android.appstate.AppStateException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class SetAppStateApiHandler extends BaseApiHandler implements ApiHandler {

	private static final Logger log = new Logger(SetAppStateApiHandler.class);
	private final AppStateSQLiteOpenHelper openHelper;
	private CallbackCenter callbackCenter;
	private Encryptor encryptor;

	public SetAppStateApiHandler(CallbackCenter callbackCenter, AppStateSQLiteOpenHelper helper, Encryptor encryptor) {
		super();
		this.openHelper = helper;
		this.callbackCenter = callbackCenter;
		this.encryptor = encryptor;
	}

	/**
	 * Builds the channel list from each owner's channel, then the default channel, then the system
	 * channel, in that order. With one owner the array is [owner, default, system]; with no owners
	 * it is just [default, system].
	 */
	private AppStateCallback getCallback(String... owners) {
		Channel[] channels = new Channel[owners.length + 2];
		int i;
		for (i = 0; i < owners.length; i++) {
			channels[i] = callbackCenter.getChannel(owners[i]);
		}

		channels[i] = callbackCenter.getChannelManager().getDefaultChannel();
		channels[i + 1] = callbackCenter.getChannelManager().getSystemChannel();

		return callbackCenter.getCallback(AppStateCallback.class, channels);
	}

	private String getOwner(String owner) {
		// Null becomes "" and surrounding whitespace is dropped, so " a " and "a" reach the same
		// owner.
		return (owner == null) ? "" : owner.trim();
	}

	@Override
	public String getApiMethod() {
		return "setAppState";
	}

	@Override
	public void handleFailure(Api api, ApiPayload payload) {
		JSONObject params = payload.getApiParams() == null ? null : payload.getApiParams().getParams();
		if (params != null) {
			// optString gives "" when owner is missing, and unlike in handleResponse this owner is
			// not trimmed.
			String owner = params.optString("owner");

			boolean replace = params.optBoolean("replace");
			if (replace) {
				getCallback(owner).onAppStateRestoreFail(owner, new AppStateException("Restore Fail"));
			} else {
				// A checksum mismatch is reported as a conflict so callers can tell it apart from
				// other backup failures.
				// A transport failure hands in the request, which carries no error.
				if (payload.getApiError() != null && "MISMATCHED_CHECKSUM".equals(payload.getApiError().getSubtype())) {
					getCallback(owner).onAppStateBackupFail(owner, new AppStateConflictException("Backup Fail"));
				} else {
					getCallback(owner).onAppStateBackupFail(owner, new AppStateException("Backup Fail"));
				}
			}
		} else {
			// Without params the owner and mode are unknown, so a backup failure with a null owner
			// goes to the default and system channels only.
			getCallback().onAppStateBackupFail(null, new AppStateException("Backup Fail"));
		}

		// Both status calls run after every failure, backup or restore, so onRestoreFinish fires
		// even for a failed backup.
		AppStateStatusCallback statusCallback = callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter
				.getChannelManager().getSystemChannel());
		statusCallback.onRestoreFinish();
		statusCallback.handleNextBackup();
	}

	@Override
	public void handleResponse(Api api, ApiPayload payload) {
		AppStateStatusCallback statusCallback = callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter
				.getChannelManager().getSystemChannel());

		String owner = null;
		JSONObject params = payload.getApiParams() == null ? null : payload.getApiParams().getParams();
		if(params != null)
			owner = getOwner(params.optString("owner"));
		else {
			// This early exit reports a backup failure and moves the queue on, without calling
			// onRestoreFinish.
			getCallback().onAppStateBackupFail(null, new AppStateException("Backup Fail"));
			statusCallback.handleNextBackup();
			return;
		}
			
		// A missing appState or data object yields an empty object, so an empty journal list is
		// applied.
		JSONObject appStateSavedObj = JsonHelper.traverse(params, "appState", "data").asJSONObject(new JSONObject());

		List<Journal> journalList = new LinkedList<Journal>();
		Iterator<String> keys = appStateSavedObj.keys();

		// replace picks restore over backup and defaults to false. It decides both which callbacks
		// fire and whether onRestoreFinish is called.
		boolean isRestore = params.optBoolean("replace", false);

		// create new list of journal for saved appstate
		try {
			while (keys.hasNext()) {
				String key = keys.next();
				// isNull keeps a JSON null as a Java null instead of passing it through optString.
				String value = appStateSavedObj.isNull(key) ? null : appStateSavedObj.optString(key);
				// Passing dirty=false makes ValueHolder encrypt each value, keyed by the trimmed
				// owner and the JSON key.
				journalList.add(new Journal(new Key(owner, key), new ValueHolder(value, encryptor, false)));

			}
			
			// apply the received values and remove the matching journal entries
			if (openHelper.removeJournalAndApplyAppState(journalList)) {
				if (isRestore) {
					statusCallback.onRestoreFinish();
					getCallback(owner).onAppStateRestoreComplete(owner);
				} else {
					getCallback(owner).onAppStateBackupComplete(owner);
				}
			} else {
				if (isRestore) {
					statusCallback.onRestoreFinish();
					getCallback(owner).onAppStateRestoreFail(owner, new AppStateException("Restore Fail"));
				} else {
					getCallback(owner).onAppStateBackupFail(owner, new AppStateException("Backup Fail"));
				}
			}

		} catch (AppStateException e) {
			// An AppStateException here is handled the same way as a false result from the helper.
			if (isRestore) {
				statusCallback.onRestoreFinish();
				getCallback(owner).onAppStateRestoreFail(owner, new AppStateException("Restore Fail"));
			} else {
				getCallback(owner).onAppStateBackupFail(owner, new AppStateException("Backup Fail"));
			}
		}

		// after handle backup complete/fail. Handle the next backup request in
		// current process queue
		statusCallback.handleNextBackup();
	}

}
