/*
 * Pairs one product with its count inside a package. Both are fixed at construction, since the
 * fields are final and there are no setters.
 */
package galnofen.android.virtualstore;

import java.io.Serializable;

/**
 * One product of a {@link ProductPackage} and the quantity of it that the package holds.
 */
public class ProductPackageBundle implements Serializable {
	private final Product product;
	private final int quantity;

	public ProductPackageBundle(Product product, int quantity) {
		this.product = product;
		// The quantity is stored as given, with no range check, so zero or negative values are
		// kept.
		this.quantity = quantity;
	}

	/**
	 * Gets the product in this bundle.
	 * @return the product
	 */
	public Product getProduct() {
		return product;
	}

	/**
	 * Gets how many of the product the package holds.
	 * @return the quantity
	 */
	public int getQuantity() {
		return quantity;
	}
}
