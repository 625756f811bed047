/*
 * Builds the JSON envelope for a product message: type "c", a body with qty, productId and cargo
 * (an empty object when cargo is null), and the transaction id as src. Returns null if a put
 * throws JSONException.
 */
package galnofen.android.virtualstore.impl.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductMessageFactory {

	public static JSONObject createProductMessageJson(String productId,int qty, JSONObject cargo, String transactionId){
		
		JSONObject body = new JSONObject();
		JSONObject result = new JSONObject();
		
		try{
			body.put("qty", qty);
			body.put("productId", productId);
			body.put("cargo", cargo == null? new JSONObject(): cargo);
			
			result.put("ty", "c");
			result.put("body", body);
			result.put("src", transactionId);	
		}
		catch(JSONException e){
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}


}
