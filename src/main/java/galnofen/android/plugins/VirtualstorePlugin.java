/*
 * Builds the virtual store's product and package catalog from the envars and answers lookups on
 * it. init and both envars callbacks rebuild products first and packages second, because a package
 * only links to products already in the products map. Every reload and query method is
 * synchronized on the plugin, so a lookup waits while a reload method runs. Entries that fail to
 * parse are logged and skipped, and the rest of the catalog stays in place.
 */
package galnofen.android.plugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.Structure;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductType;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload=true, version = "1.1")
public class VirtualstorePlugin extends BasePlugin implements
        EnvarsLifecycleCallback, SystemPlugin {

    private static final Logger log = new Logger(VirtualstorePlugin.class);

    /**
     * Both maps are keyed by id and are read through the query methods, which wait while a reload
     * replaces their entries.
     */
    private ConcurrentHashMap<String, Product> products = new ConcurrentHashMap<String, Product>();
    private ConcurrentHashMap<String, ProductPackage> productBundles = new ConcurrentHashMap<String, ProductPackage>();

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return new JSONObject();
    }

    /**
     * With no ids, every package is returned in the map's iteration order. With ids, unknown ones
     * are skipped, so the result can be shorter: ids "a" and "x" where only "a" exists give a
     * one-element list.
     */
    public synchronized ArrayList<ProductPackage> queryProductPackages(String... packageIds) {
        ArrayList<ProductPackage> result = new ArrayList<ProductPackage>();
        if (packageIds.length > 0) {
            for (String packageId : packageIds) {
                ProductPackage productPackage = getProductBundle(packageId);
                if (productPackage != null)
                    result.add(productPackage);
            }
        } else {
            result.addAll(productBundles.values());
        }
        return result;
    }

    /**
     * Same rule for products: no ids returns all of them, and unknown ids are dropped.
     */
    public synchronized ArrayList<Product> queryProducts(String... productIds) {
        ArrayList<Product> result = new ArrayList<Product>();
        if (productIds.length > 0) {
            for (String productId : productIds) {
                Product product = getProduct(productId);
                if (product != null)
                    result.add(product);
            }
        } else {
            result.addAll(products.values());
        }
        return result;
    }

    public synchronized Product getProduct(String key) {
        return products.get(key);
    }

    public synchronized ProductPackage getProductBundle(String key) {
        return productBundles.get(key);
    }

    @Override
    public void init() {
        reloadProducts();
        reloadPackages();
    }

    private synchronized void reloadProducts() {
        JSONObject json = getEnvars();
        JSONObject products = json.optJSONObject("products");
        // A missing or non-object "products" returns before the clear, so the previous products
        // stay.
        if (!json.has("products") || products == null) {
            return;
        } else {
            @SuppressWarnings("unchecked")
            Iterator<String> iterator = products.keys();
            // The map is cleared before refilling. Readers share this object's lock, so none sees
            // it empty or partly filled.
            this.products.clear();
            while (iterator.hasNext()) {
                try {
                    String currentID = iterator.next();
                    JSONObject product = products.optJSONObject(currentID);
                    if (product == null)
                        continue;

                    // The "ty" code maps "s" to Subscription, "nc" to NonConsumable and "c" to
                    // Consumable. Anything else throws, and the catch below skips only that
                    // product.
                    String type = JsonHelper.traverse(product, "ty").asString();
                    ProductType ty;
                    if (type.equals("c") || type.equals("nc")
                            || type.equals("s")) {
                        ty = type.equals("s") ? ProductType.Subscription
                                : type.equals("nc") ? ProductType.NonConsumable
                                        : ProductType.Consumable;
                    } else
                        throw new IllegalArgumentException("Product "
                                + currentID + " does not have a valid type.");
                    // The product keeps its envars key as its id; its cargo is built by
                    // Structure.parseCargo from the whole product object and stored as a string.
                    Product prod = new Product(currentID, ty,
                            JsonHelper.traverse(product, "name").asString(),
                            JsonHelper.traverse(product, "desc").asString(),
                            JsonHelper.traverse(product, "img").asString(),
                            Structure.parseCargo(product).toString());
                    this.products.put(prod.getProductId(), prod);
                } catch (Exception e) {
                    // A failing entry is logged and the loop moves on to the next id.
                    log.d(e);
                }
            }
        }

    }

    private synchronized void reloadPackages() {
        JSONObject json = getEnvars();
        JSONObject packages = json.optJSONObject("packages");
        // As with products, a missing or non-object "packages" keeps the previous packages.
        if (!json.has("packages") || packages == null) {
            return;
        } else {
            @SuppressWarnings("unchecked")
            Iterator<String> iterator = packages.keys();
            productBundles.clear();
            while (iterator.hasNext()) {
                try {
	                String currentID = iterator.next();
	                JSONObject pkg = packages.optJSONObject(currentID);
	                if (pkg == null)
	                    continue;
	
	                ArrayList<ProductPackageBundle> bundles = new ArrayList<ProductPackageBundle>();
	                // A package lists its contents in one of two forms: a "bundle" object mapping
	                // product id to {"qty": n}, or a single "productId" with a top-level "qty".
	                JSONObject bundle = JsonHelper.traverse(pkg, "bundle")
	                        .asJSONObject();
	                if (bundle != null) {
	                    @SuppressWarnings("unchecked")
	                    // Iterate through subproducts
	                    Iterator<String> productIDs = bundle.keys();
	                    while (productIDs.hasNext()) {
	                        String productID = productIDs.next();
	                        // Within a bundle, an unknown product, a non-object entry or an entry
	                        // without "qty" is skipped on its own, and the rest of the bundle is
	                        // kept.
	                        Product currentProduct = products.get(productID);
	                        if (currentProduct == null)
	                            continue;
	                        if (bundle.optJSONObject(productID) == null)
	                            continue;
	                        int qty = 0;
	                        if (bundle.optJSONObject(productID).has("qty"))
	                            qty = JsonHelper
	                                    .traverse(bundle, productID, "qty")
	                                    .asInt(0);
	                        else
	                            continue;
	                        ProductPackageBundle pack = new ProductPackageBundle(
	                                currentProduct, qty);
	                        bundles.add(pack);
	                    }
	                } else {
	                    // In the single-product form, an unknown productId skips the whole
	                    // package, and a missing qty becomes 0.
	                    String productId = JsonHelper.traverse(pkg, "productId")
	                            .asString();
	                    if (productId != null) {
	                        Product currentProduct = products.get(productId);
	                        if (currentProduct == null)
	                            continue;
	                        int qty = JsonHelper.traverse(pkg, "qty").asInt(0);
	                        ProductPackageBundle pack = new ProductPackageBundle(
	                                currentProduct, qty);
	                        bundles.add(pack);
	                    }
	                }
	                // A package is kept only if it has at least one bundle, all its bundles share
	                // one product type, and a subscription appears alone. Example: gems x10 plus
	                // coins x5, both Consumable, passes; a Consumable with a NonConsumable, or two
	                // Subscriptions, is dropped without a log entry.
	                boolean isLegalSetup = true;
	                if (bundles.size() > 0) {
	                    ProductType type = bundles.get(0).getProduct().getType();
	                    // Check product types are the same
	                    for (ProductPackageBundle currentPackageBundle : bundles) {
	                        if (!type.equals(currentPackageBundle.getProduct()
	                                .getType()))
	                            isLegalSetup = false;
	                    }
	                    if (bundles.size() > 1) {
	                        if (bundles.get(0).getProduct().getType()
	                                .equals(ProductType.Subscription))
	                            isLegalSetup = false;
	                    }
	                } else
	                    isLegalSetup = false;
	                if (isLegalSetup) {
	                    // Missing optional fields default to promotion 0, duration Long.MAX_VALUE
	                    // and an empty cargo object.
	                    ProductPackage packageBundle = new ProductPackage(
	                            currentID,
	                            bundles,
	                            JsonHelper.traverse(pkg, "name").asString(),
	                            JsonHelper.traverse(pkg, "desc").asString(),
	                            JsonHelper.traverse(pkg, "price").asString(),
	                            JsonHelper.traverse(pkg, "img").asString(),
	                            JsonHelper.traverse(pkg, "promotion").asInt(0),
	                            JsonHelper.traverse(pkg, "duration").asLong(
	                                    Long.MAX_VALUE),
	                            JsonHelper.traverse(pkg, "cargo").asJSONObject(
	                                    new JSONObject()));
	                    this.productBundles.put(packageBundle.getPackageId(),
	                            packageBundle);
	                }
                } catch(Exception e) {
                	log.d(e);
                }
            }
        }

    }

    @Override
    public void onEnvarsLoaded() {
        // Products are rebuilt before packages, since packages resolve their products from the new
        // products map.
        reloadProducts();
        reloadPackages();
    }

    @Override
    public void onEnvarsUpdate() {
        // Same order on update; a package that names a product removed by the update no longer
        // finds it and drops that entry.
        reloadProducts();
        reloadPackages();
    }

}
