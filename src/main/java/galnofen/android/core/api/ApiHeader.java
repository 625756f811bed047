/*
 * Wraps the request header JSON in a string cache held in a static field, so every ApiHeader
 * instance shares it. get returns the cached string, building it once from the context's JSON when
 * nothing is cached yet.
 */
package galnofen.android.core.api;

import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHeader {

	private static final Logger log = new Logger(ApiHeader.class);
	/**
	 * Static, so cache or set on any instance changes what get returns on all of them.
	 */
	private static AtomicReference<String> apiHeaderCache = new AtomicReference<String>();
	private GalnofenContext context;

	protected ApiHeader(JSONObject source) {
		set(source);
	}

	protected ApiHeader(String source) {
		set(source);
	}

	public ApiHeader(GalnofenContext context) {
		this.context = context;
	}

	public void cache(String source) {
		apiHeaderCache.set(source);
	}

	/**
	 * Fills the cache only when it is empty. After that, later context changes are not seen until
	 * set or cache replaces the value.
	 */
	public String get() throws GalnofenException {
		if (apiHeaderCache.get() == null) {
			try {
				set(toJson());
			} catch (JSONException e) {
				throw new ApiException(e);
			}
		}
		return apiHeaderCache.get();
	}

	public void set(JSONObject source) {
		set(source.toString());
	}

	public void set(String source) {
		apiHeaderCache.set(source);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = null;

		if (context != null) {
			object = context.toJson();
		}

		// A missing context, or a context giving null, yields an empty object rather than null.
		return object == null ? new JSONObject() : object;
	}
}
