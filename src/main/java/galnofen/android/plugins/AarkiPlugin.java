/*
 * Builds an offerwall takeover on top of the web-view plugin, with the offer type taken from the
 * feature string. loadTakeover parses a feature such as "offerwall(type)", stores the trimmed type
 * in offerType, strips the parenthesised part and passes only a plain "offerwall" feature on to
 * the parent. getEnvars reads offerType when it builds the page URL, so the URL reflects the type
 * from the most recent loadTakeover call.
 */
package galnofen.android.plugins;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aarki offerwall support. The feature may carry an offer type in
 * parentheses, e.g. "offerwall(type)".
 */
@Plugin(version="2.0")
public class AarkiPlugin extends WebviewPlugin implements galnofen.android.core.plugin.interfaces.Plugin, TakeoverPlugin {

	private static final String	KEY_APPID		= "appId";
	/**
	 * The single %s is filled with the appId envar by getEnvars.
	 */
	private static final String	defaultURL		= "http://ar.aarki.net/garden?src=%s&device_id={androidId}&user_id={installId}&phone_id={phoneId}";

	/**
	 * Shared between loadTakeover, which writes it, and getEnvars, which reads it; an empty string
	 * means no offer_type parameter.
	 */
	private String				offerType				= "";

	@Override
	protected JSONObject getEnvars() {

		try {

			String baseUrl = super.getEnvars().optString("baseUrl", null);

			if (baseUrl == null) baseUrl = defaultURL;

			// copy the envars so the original object is left untouched
			JSONObject envarsTemp = super.getEnvars();
			JSONArray names = envarsTemp.names();
			String[] keyArray = new String[names.length()];
			for (int i = 0; i < names.length(); i++) {
				keyArray[i] = names.getString(i);
			}

			// The copy receives the rewritten baseUrl, while the object from super.getEnvars()
			// keeps its original value.
			JSONObject envars = new JSONObject(envarsTemp, keyArray);

			if (offerType.length() > 0) {
				// Example: offerType "video" gives the formatted URL followed by
				// "&offer_type=video".
				envars.put("baseUrl", String.format(baseUrl, envars.optString(KEY_APPID)) + "&offer_type=" + offerType);
			}
			else {
				envars.put("baseUrl", String.format(baseUrl, envars.optString(KEY_APPID)));
			}

			return envars;
		}
		catch (JSONException e) {
			e.printStackTrace();

		}

		// Reached only after a JSONException, so callers get an empty envars object rather than
		// null.
		return new JSONObject();
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		// Accepts any feature whose first nine characters are "offerwall", including
		// "offerwall(type)"; shorter features are rejected before substring can throw.
		if (request.getFeature().length() >= 9 && request.getFeature().substring(0, 9).equals("offerwall"))
			return super.isAvailable(request);
		else
			return false;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {

		String feature = request.getFeature();
		String instantOfferType = "";
		int positionBeforeStartSymbol = 0;

		if (feature.contains("(") && feature.contains(")")) {
			positionBeforeStartSymbol = feature.indexOf("(");
			// Example: "offerwall(video)" has "(" at index 9, so instantOfferType is "video";
			// "offerwall()" gives an empty type.
			instantOfferType = feature.substring(positionBeforeStartSymbol + 1, feature.indexOf(")"));
		}

		if (instantOfferType.trim().length() > 0) {
			this.offerType = instantOfferType.trim();
		}
		else {
			this.offerType = "";
		}

		// A "(" at index 0 leaves the position at 0, so the feature is not cut.
		if (positionBeforeStartSymbol != 0) {
			feature = feature.substring(0, positionBeforeStartSymbol);
		}

		if (feature == null || feature.length() <= 0) {
			super.loadTakeover(request);
		}
		else if (feature.equals("offerwall")) {
			super.loadTakeover(request);
		}
		else {

			GalnofenException e = new GalnofenException("feature is not offerwall");
			request.getTakeoverEvent().addException(e);
			request.getCallback().onTakeoverFail(request.getTakeoverEvent(), e);

		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("offerwall");
		}
		return request;
	}

}
