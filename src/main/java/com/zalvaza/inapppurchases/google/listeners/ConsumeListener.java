/*
 * Relays the result of a consume request to the Unity proxy listener, keyed by the product id
 * given at construction. An OK response reports success, and any other code reports failure with
 * the readable response name.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class ConsumeListener implements ConsumeResponseListener {
    private final InAppPurchases inAppPurchases;
    private final String productId;

    public ConsumeListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        Log.i("InAppPurchases",
                String.format("ConsumeListener::onConsumeResponse responseCode: %s productId: %s", InAppPurchases.getBillingResponse(responseCode), this.productId));

        if (responseCode == BillingResponseCode.OK) {
            this.inAppPurchases.getUnityProxyListener().ConsumeSucceeded(this.productId, purchaseToken);
        } else {
            this.inAppPurchases.getUnityProxyListener().ConsumeFailed(this.productId, InAppPurchases.getBillingResponse(responseCode));
        }
    }
}
