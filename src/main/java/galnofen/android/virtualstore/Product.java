package galnofen.android.virtualstore;

import android.net.Uri;

import java.io.Serializable;

import galnofen.android.CargoSupport;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The Product is the base class for the purchasable items.
 *
 */
public class Product implements Serializable, CargoSupport {
	private static Logger logger = new Logger(Product.class);
	private String rawCargo;
	/**
	 * Transient because JSONObject is not Serializable. After deserialization it is rebuilt from
	 * rawCargo.
	 */
	private transient JSONObject cargo;
	private final String productId;
	private final ProductType type;
	private final String name;
	private final String description;
	private final String image;
	
	
	public Product(String productId, ProductType type, String name,
			String description, String image, String cargo) {
		super();
		this.productId = productId;
		this.type = type;
		this.name = name;
		this.description = description;
		this.image = image;
		this.rawCargo = cargo;
		// Cargo that cannot be parsed is only logged and leaves cargo null.
		try {
			this.cargo = new JSONObject(cargo);
		} catch (JSONException e) {
			logger.d(e);
		}
		
	}

	/**
	 * Gets the cargo object configured in the dashboard. This is an optional field.
	 * The cargo is parsed again from the raw value when it is not available, e.g. after deserialization.
	 * @return the cargo object
	 */
	public JSONObject getCargo() {
		// Parsing is retried on every call while the raw value stays unparsable, so this can
		// return null.
		if (this.cargo == null) {
			try {
				this.cargo = new JSONObject(rawCargo);
			} catch (JSONException e) {
				logger.d(e);
			}
		}
		return this.cargo;
	}
	
	/**
	 * Gets the product description configured in the dashboard.
	 * @return the product description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Gets the URI to the image of the product configured in the dashboard.
	 * @return the URI to the image of the product.
	 */
	public Uri getImage() {
		// Returns null when parsing throws. The error is only logged.
		Uri uri = null;
		try {
			uri = Uri.parse(this.image);
		}
		catch (Exception e) {
			logger.d("Error : can not parse uri :" + image);
		}
		return uri;
	}

	/**
	 * Gets the {@linkplain Product} name configured in the dashboard.
	 * @return the {@linkplain Product} name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the product ID of the {@linkplain Product}.
	 * @return Product ID
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * Gets the type of the {@linkplain Product}.
	 * @return {@linkplain ProductType} of the product.
	 */
	public ProductType getType() {
		return type;
	}
}
