package galnofen.android.virtualstore;

import java.io.Serializable;

import galnofen.android.TextSupport;
import galnofen.android.message.Message;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.StringInterpolation;

import org.json.JSONObject;

/**
 * ProductMessage is the generic name for Wallet credits and IN-APP Purchase Content messages.
 * 
 */
public class ProductMessage extends Message 
							implements Serializable, TextSupport {
	private static final Logger log = new Logger(ProductMessage.class);
	private final Product product;
	
	public ProductMessage( JSONObject data , Product product) {
		super(data);
		this.product = product;
	}
	
	/**
	 * Builds the interpolation values: the message body merged with a "product" object. "text" is
	 * removed so the template is not among its own values.
	 */
	private JSONObject getParams() {
		JSONObject body = JsonHelper.traverse(getData(), "body").asJSONObject(new JSONObject());
		JSONObject product = new JSONObject();
		try {
			// Anonymous JSONObject subclass. If any put throws, the error is only logged and the
			// params may lack "product".
			product.put("product", new JSONObject() {
				{
					put("id", getProduct().getProductId());
					put("name", getProduct().getName());
					put("description", getProduct().getDescription());
					put("cargo", getProduct().getCargo());
				}
			});
		} catch (Exception e) {
			log.d(e);
		}
		JSONObject params = JsonHelper.mergeJSONObject(body, product);
		params.remove("text");
		
		return params;
	}
	
	private String getText() {
		return JsonHelper.traverse(getData(), "body", "text").asString();
	}

	/**
	 * Returns the full product package ID that can be used to look up 
	 * the full product package details.
	 * 
	 * @return the full product package ID that can be used to look up 
	 * the full product package details.
	 */
	public String getPackageId() {
		return getCargo().optString("packageId");
	}
	
	/**
	 * @return Product Object
	 */
	public Product getProduct() {
		return product;
	}
	
	/**
	 * "qty" overrides "credits", and with neither the result is 0. E.g. credits 100 with qty 2
	 * gives 2, and credits 100 alone gives 100.
	 */
	public int getQuantity() {
		Integer credits = JsonHelper.traverse(getData(), "body", "credits").asIntegerObj(null);
		Integer qty = JsonHelper.traverse(getData(), "body", "qty").asIntegerObj(null);
		int returnValue = 0;
		returnValue = credits != null ? credits : 0 ;
		returnValue = qty != null ? qty : returnValue;
		return returnValue;
	}
	
	/**
	 * Uses the body "text" when that key exists, otherwise defaultString. Either one is then
	 * interpolated with getParams().
	 */
	@Override
	public String getText(String defaultString) {
		JSONObject body = JsonHelper.traverse(getData(), "body").asJSONObject(new JSONObject());
		return new StringInterpolation(getData(), getParams()).interpolateString(
				body.has("text")?getText():defaultString);
	}
	
	@Override
	public String toString() {
		return String.format("Product:%s qty:%s %s",
				getProduct().getProductId(),
				getQuantity(),
				super.toString());
	}
}
