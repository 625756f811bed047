/*
 * Mutable record of one in-app purchase, the type the purchase callbacks receive. Setters store
 * values exactly as given, with no validation.
 */
package galnofen.android.appevent.impl;

public class TrackIapInfo
{
  /**
   * String fields start as null and stay null until they are set.
   */
  private String appStore;
  private String appStoreProductTitle;
  private String appStoreSku;
  private String category;
  private String currency;
  private String packageId;
  private String purchaseResponse;
  private String transactionId;
  /**
   * Numeric fields start at zero. An unset price, quantity, tax or shipping cost therefore reads
   * as 0, not as absent.
   */
  private double price = 0;
  private int quantity = 0;
  private double tax = 0;
  private double shippingCost = 0;

  public String getAppStore()
  {
    return appStore;
  }

  public String getAppStoreProductTitle()
  {
    return appStoreProductTitle;
  }

  public String getAppStoreSku()
  {
    return appStoreSku;
  }

  public String getCategory()
  {
    return category;
  }

  public String getCurrency()
  {
    return currency;
  }

  public String getPackageId()
  {
    return packageId;
  }

  public double getPrice()
  {
    return price;
  }

  public String getPurchaseResponse()
  {
    return purchaseResponse;
  }

  public int getQuantity()
  {
    return quantity;
  }

  public double getShippingCost()
  {
    return shippingCost;
  }

  public double getTax()
  {
    return tax;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public void setAppStore(String appStore)
  {
    this.appStore = appStore;
  }

  public void setAppStoreProductTitle(String appStoreProductTitle)
  {
    this.appStoreProductTitle = appStoreProductTitle;
  }

  public void setAppStoreSku(String appStoreSku)
  {
    this.appStoreSku = appStoreSku;
  }

  public void setCategory(String category)
  {
    this.category = category;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public void setPackageId(String packageId)
  {
    this.packageId = packageId;
  }

  /**
   * Price is a double, so an amount like 0.1 is held in binary floating point and may not be
   * exact.
   */
  public void setPrice(double price)
  {
    this.price = price;
  }

  public void setPurchaseResponse(String purchaseResponse)
  {
    this.purchaseResponse = purchaseResponse;
  }

  /**
   * Quantity has no range check, so zero or a negative count is stored as is.
   */
  public void setQuantity(int quantity)
  {
    this.quantity = quantity;
  }

  public void setShippingCost(double shippingCost)
  {
    this.shippingCost = shippingCost;
  }

  public void setTax(double tax)
  {
    this.tax = tax;
  }

  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }

}
