/*
 * Collects product details from one or more queries and reports a single inventory outcome to the
 * Unity proxy listener. The caller must raise pendingResponses before the answers arrive. Each OK
 * response stores its products and decrements the count, and QueryInventorySucceeded fires when
 * the count reaches zero. A non-OK response reports QueryInventoryFailed and zeroes the count, so
 * later responses in that batch are ignored.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Product;

public final class ProductDetailsResponseListener implements com.android.billingclient.api.ProductDetailsResponseListener {
    private final InAppPurchases inAppPurchases;

    private int pendingResponses = 0;

    ProductDetailsResponseListener waitForResponse()
    {
        ++pendingResponses;
        return this;
    }

    /**
     * Adds to the count rather than replacing it, so a batch registered while another is pending
     * extends the same count.
     */
    public ProductDetailsResponseListener waitForResponses(int count)
    {
        pendingResponses += count;
        return this;
    }

    public ProductDetailsResponseListener(InAppPurchases inAppPurchases)
    {
        this.inAppPurchases = inAppPurchases;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d("InAppPurchases", String.format("ProductDetailsResponseListener::onProductDetailsResponse responseCode: %s productDetails: %d", InAppPurchases.getBillingResponse(responseCode), queryProductDetailsResult.getProductDetailsList().size()));

        // Drops responses when nothing is pending, including stragglers that arrive after a
        // failure zeroed the count.
        if (pendingResponses == 0) {
            Log.d("InAppPurchases", "ProductDetailsResponseListener::onProductDetailsResponse Received response when none required, ignoring");
            return;
        }

        if (responseCode != BillingResponseCode.OK) {
            this.inAppPurchases.getUnityProxyListener().QueryInventoryFailed(InAppPurchases.getBillingResponse(responseCode));
            pendingResponses = 0;
            return;
        }

        for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {
            this.inAppPurchases.putProduct(new Product(productDetails));
        }
        // Example: after waitForResponses(2), the first OK response leaves 1 and reports nothing.
        // The second leaves 0 and reports success. If the first had failed, the second would hit
        // the zero check and be ignored.
        --pendingResponses;
        if (pendingResponses == 0) {
            Log.d("InAppPurchases", "ProductDetailsResponseListener::onProductDetailsResponse Received all responses");
            this.inAppPurchases.getUnityProxyListener().QueryInventorySucceeded();
        }
    }

}
