/*
 * Holds one API call's envelope in both directions. For sending, generateRequestPayload writes the
 * api version, method, id, the header's JSON, params with a retry block holding remaining attempts
 * and delay, and the session when one is set, then keeps the result as the payload. For receiving,
 * processResponse reads id, method, params, retry counters, session and error from a response
 * object. ApiManager reads attemptsRemaining and nextAttempt to decide whether and when to retry,
 * and lowers attemptsRemaining on each retry.
 */
package galnofen.android.core.api;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.api.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPayload {

	private static final String KEY_API_ROOT_API_ID = "id";
	private static final String KEY_API_ROOT_API_VERSION = "api";
	private static final String KEY_API_ROOT_METHOD = "method";
	private static final String KEY_API_ROOT_PARAMS = "params";
	private static final String KEY_API_RETRY = "retry";
	private static final String KEY_API_RETRY_ATTEMPTS = "remaining";
	private static final String KEY_API_RETRY_NEXTATTEMPT = "delay";
	private static final String KEY_API_ROOT_HEADER = "header";
	private static final String KEY_API_ROOT_SESSION = "session";
	private static final String KEY_API_ROOT_API_ERROR = "error";

	private ApiHeader apiHeader;
	private ApiSession apiSession;
	private ApiError apiError;
	private String apiVersion;
	private String apiMethod;
	private String apiId;
	private JSONObject payload;
	private ArrayList results;
	private ApiParams apiParams;
	private int attemptsRemaining;
	/**
	 * Seconds, as the TimeUnit overloads of getNextAttempt and setNextAttempt convert from and to
	 * SECONDS.
	 */
	private long nextAttempt;

	public ApiPayload() {
		apiParams = null;
		payload = new JSONObject();
	}

	public void decrementAttemptsRemaining(int count) {
		this.attemptsRemaining = this.attemptsRemaining - count;
	}

	/**
	 * Fails with ApiException when no header is set, before any params are touched. The built
	 * object replaces payload, so getPayload afterwards returns exactly what was sent.
	 */
	public String generateRequestPayload() throws ApiException {
		JSONObject object = new JSONObject();

		try {
			object.put(KEY_API_ROOT_API_VERSION, this.apiVersion);
			object.put(KEY_API_ROOT_METHOD, this.apiMethod);
			object.put(KEY_API_ROOT_API_ID, this.apiId);

			if (this.apiHeader == null) {
				throw new ApiException("No api header.");
			}

			object.put(KEY_API_ROOT_HEADER, this.apiHeader.toJson());

			JSONObject retry = new JSONObject().put(KEY_API_RETRY_ATTEMPTS,
					this.attemptsRemaining).put(KEY_API_RETRY_NEXTATTEMPT,
					this.nextAttempt);

			if (apiParams != null) {
				// Writes into the caller's ApiParams object, replacing any earlier "retry" entry,
				// so the params keep the retry block after the call.
				apiParams.addParams(KEY_API_RETRY, retry);
				object.put(KEY_API_ROOT_PARAMS, apiParams.getParams());
			} else {
				// Without params, the body still carries a params object holding only the retry
				// block.
				object.put(KEY_API_ROOT_PARAMS, new JSONObject().put(
						KEY_API_RETRY, retry));
			}

			if (apiSession != null) {
				object.put(KEY_API_ROOT_SESSION, apiSession.getSession());
			}

			payload = object;

		} catch (JSONException e) {
			throw new ApiException(e);
		}

		return payload.toString();
	}

	public ApiError getApiError() {
		return apiError;
	}

	public ApiHeader getApiHeader() {
		return apiHeader;
	}

	public String getApiId() {
		return apiId;
	}

	public String getApiMethod() {
		return apiMethod;
	}

	public ApiParams getApiParams() {
		return apiParams;
	}

	public ApiSession getApiSession() {
		return apiSession;
	}

	public int getAttemptsRemaining() {
		return attemptsRemaining;
	}

	public long getNextAttempt() {
		return nextAttempt;
	}

	/**
	 * Example: nextAttempt 3 with MILLISECONDS gives 3000.
	 */
	public long getNextAttempt(TimeUnit unit) {
		return unit.convert(this.nextAttempt, TimeUnit.SECONDS);
	}

	public JSONObject getPayload() {
		return payload;
	}

	public void incrementAttemptsRemaining(int count) {
		this.attemptsRemaining = this.attemptsRemaining + count;
	}

	/**
	 * Any parse failure is reported as one generic ApiException, and the JSONException itself is
	 * dropped.
	 */
	public void processResponse(String payload) throws ApiException {
		try {
			processResponse(new JSONObject(payload));
		} catch (JSONException e) {
			throw new ApiException("Cannot parse Json");
		}
	}

	/**
	 * A missing id or method becomes an empty string. Retry values override the current counters
	 * only when their keys are present, so a response without them keeps the earlier values.
	 */
	public void processResponse(JSONObject payload) {
		this.apiId = payload.optString(KEY_API_ROOT_API_ID, new String());
		this.apiMethod = payload.optString(KEY_API_ROOT_METHOD, new String());

		JSONObject params = payload.optJSONObject(KEY_API_ROOT_PARAMS);

		if (params != null) {
			this.apiParams = new ApiParams(params);
			JSONObject retry = this.apiParams.getParamAsJson(KEY_API_RETRY);
			if (retry != null) {
				if (retry.has(KEY_API_RETRY_ATTEMPTS)) {
					this.attemptsRemaining = retry
							.optInt(KEY_API_RETRY_ATTEMPTS);
				}

				if (retry.has(KEY_API_RETRY_NEXTATTEMPT)) {
					// Read with optInt, so a delay beyond the int range or with a fraction is cut
					// down to an int.
					this.nextAttempt = retry.optInt(KEY_API_RETRY_NEXTATTEMPT);
				}
			}
		}

		JSONObject session = payload.optJSONObject(KEY_API_ROOT_SESSION);

		if (session != null) {
			ApiSession apiSession = new ApiSession();
			apiSession.setSession(session);
			this.apiSession = apiSession;
		}

		// ApiErrors
		JSONObject apiError = payload.optJSONObject(KEY_API_ROOT_API_ERROR);
		if (apiError != null) {
			ApiError apiErrorResponse = new ApiError();
			apiErrorResponse.setErrorInfo(apiError);
			apiErrorResponse.setExtraInfo(apiError
					.optJSONArray("extraInfo"));
			boolean shouldRetry = apiError.optBoolean(
					"shouldRetry", false);
			apiErrorResponse.setType(apiError
					.optString("type"));
			apiErrorResponse.setSubtype(apiError
					.optString("subType"));
			apiErrorResponse.setShouldRetry(shouldRetry);
			this.apiError = apiErrorResponse;
		}

		/*
		 * make sure retry has an interval > 0
		 */
		if (this.nextAttempt == 0) {
			this.nextAttempt = 3;
		}

		this.payload = payload;
	}

	public void setApiError(ApiError apiError) {
		this.apiError = apiError;
	}

	public void setApiHeader(ApiHeader apiHeader) {
		this.apiHeader = apiHeader;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public void setApiMethod(String apiMethod) {
		this.apiMethod = apiMethod;
	}

	public void setApiParams(ApiParams apiParams) {
		this.apiParams = apiParams;
	}

	public void setApiSession(ApiSession apiSession) {
		this.apiSession = apiSession;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setAttemptsRemaining(int attemptsRemaining) {
		this.attemptsRemaining = attemptsRemaining;
	}

	public void setNextAttempt(long nextAttempt) {
		this.nextAttempt = nextAttempt;
	}

	public void setNextAttempt(long nextAttempt, TimeUnit unit) {
		// Truncates to whole seconds: 1500 with MILLISECONDS stores 1.
		this.nextAttempt = TimeUnit.SECONDS.convert(nextAttempt, unit);
	}

	public boolean shouldRetry() {
		// False whenever no error was parsed or set.
		return apiError != null ? apiError.isShouldRetry() : false;
	}

}
