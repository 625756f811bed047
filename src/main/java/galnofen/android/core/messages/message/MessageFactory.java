/*
 * Builds JSON envelopes for two message kinds: "t", with a subject plus body text and cargo, and
 * "u", with cargo only. A null subject or text becomes an empty string and a null cargo an empty
 * object, while src is put as given. A JSONException is logged and null is returned.
 */
package galnofen.android.core.messages.message;

import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
	static Logger logger = new Logger(MessageFactory.class);
	public static JSONObject getTextMessage(String subject, String text, JSONObject cargo, String src){
		JSONObject bodyJson = new JSONObject();
		JSONObject messageJson = new JSONObject();
		
		try {
			bodyJson.put("text", text == null ? "" : text);
			bodyJson.put("cargo", cargo == null ? new JSONObject() : cargo);
			
			messageJson.put("ty", "t");
			messageJson.put("subj", subject == null ? "" : subject);
			messageJson.put("body", bodyJson);
			messageJson.put("src", src);
			
			return messageJson;
		} catch (JSONException e) {
			logger.w(e);
		}
		
		return null;
	}
	/**
	 * Unlike getTextMessage this is an instance method, so a MessageFactory object is needed to
	 * call it.
	 */
	public JSONObject getUntypedMessage(JSONObject cargo, String src) {
		JSONObject bodyJson = new JSONObject();
		JSONObject messageJson = new JSONObject();
		
		
		
		try {
			bodyJson.put("cargo", cargo == null ? new JSONObject() : cargo);
			
			messageJson.put("ty", "u");
			messageJson.put("body", bodyJson);
			messageJson.put("src", src);
			
			return messageJson;
		} catch (JSONException e) {
			logger.w(e);
		}
		
		return null;
		
		
	}
}
