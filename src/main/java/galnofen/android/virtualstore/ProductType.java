package galnofen.android.virtualstore;

/**
 * Kind of purchasable product, as returned by Product.getType().
 */
public enum ProductType {
	/**
	 * Game point, In-App Coins, can be purchase multiple times
	 */
	Consumable,
	/**
	 * Game Levels, Themes, can only be purchased once
	 */
	NonConsumable,
	/**
	 * subscription
	 */
	Subscription
}
