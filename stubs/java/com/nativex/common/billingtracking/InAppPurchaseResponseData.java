// Stand-in for the ad SDK's purchase-tracking answer (com.nativex.common.billingtracking.
// InAppPurchaseResponseData): the Gson target of InAppBillingResponse; nothing reads its fields.
package com.nativex.common.billingtracking;

public class InAppPurchaseResponseData {
}
