/*
 * Finds an owned purchase for one product id so that it can be consumed without the caller knowing
 * its token. On an OK response it stores each purchase it walks past as restored. The first
 * purchase whose first product id matches has its token handed to InAppPurchases.consume, and the
 * walk stops there. An empty list, no match, or a non-OK code each end in ConsumeFailed instead.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.zalvaza.inapppurchases.google.InAppPurchases;

import java.util.List;

public class FetchTokenAndConsumePurchasesListener
        implements
        PurchasesResponseListener {
    private final InAppPurchases inAppPurchases;
    private final String productId;

    /**
     * productId must be non-null, because the response handler calls equals on it.
     */
    public FetchTokenAndConsumePurchasesListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Log.d("InAppPurchases", String.format("FetchTokenAndConsumePurchasesListener::onPurchaseHistoryResponse responseCode: %s productId: %s", InAppPurchases.getBillingResponse(responseCode), this.productId));

        if (responseCode == BillingResponseCode.OK) {
            if (list != null && !list.isEmpty()) {

                // Purchases after the first match are neither stored nor examined. For example,
                // looking for A in [B, A, C] stores B and A, consumes A and skips C.
                for (Purchase purchase : list) {
                    com.zalvaza.inapppurchases.google.data.Purchase registeredPurchase = new com.zalvaza.inapppurchases.google.data.Purchase(billingResult, purchase, true);
                    this.inAppPurchases.putPurchase(registeredPurchase);
                    //consume if we have a purchase with the matching product id
                    if (this.productId.equals(purchase.getProducts().get(0))) {
                        this.inAppPurchases.consume(this.productId, purchase.getPurchaseToken());
                        return;
                    }
                }
                // Reached when purchases came back but none matched; those walked past stay
                // stored.
                this.inAppPurchases.getUnityProxyListener().ConsumeFailed(this.productId, "No purchases found for given productId");
            } else {
                this.inAppPurchases.getUnityProxyListener().ConsumeFailed(this.productId, "No purchases found for given productId");
            }
        } else {
            this.inAppPurchases.getUnityProxyListener().ConsumeFailed(this.productId, InAppPurchases.getBillingResponse(responseCode));
        }
    }
}
