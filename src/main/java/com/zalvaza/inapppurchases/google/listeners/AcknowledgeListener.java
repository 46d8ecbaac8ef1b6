/*
 * Relays the outcome of a purchase acknowledgement to the Unity proxy listener. An OK response
 * code reports success with the product id and purchase token captured at construction. Any other
 * code reports failure with the product id and the readable response name.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    private final InAppPurchases inAppPurchases;
    private final String productId;
    private final String token;

    /**
     * The product id and token are not checked here; they are only echoed back in the callbacks.
     */
    public AcknowledgeListener(InAppPurchases inAppPurchases, String productId, String token)
    {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
        this.token = token;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d("InAppPurchases", String.format("AcknowledgeListener::onAcknowledgePurchaseResponse responseCode: %s", InAppPurchases.getBillingResponse(responseCode)));

        // Only OK counts as success; every other code, ITEM_ALREADY_OWNED included, goes to
        // AcknowledgeFailed.
        if (responseCode == BillingResponseCode.OK) {
            this.inAppPurchases.getUnityProxyListener().AcknowledgeSucceeded(this.productId, this.token);
        } else {
            this.inAppPurchases.getUnityProxyListener().AcknowledgeFailed(this.productId, InAppPurchases.getBillingResponse(responseCode));
        }
    }
}
