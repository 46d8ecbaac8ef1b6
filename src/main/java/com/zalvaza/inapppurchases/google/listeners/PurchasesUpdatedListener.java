/*
 * Turns each billing library purchase update into the plugin's own Purchase object and forwards it
 * to the Unity proxy listener. Updates are stored only for OK or ITEM_ALREADY_OWNED, but every one
 * is reported, so failed updates reach Unity with state -1. With no purchases, one error Purchase
 * for the currently processed product is reported. That product is then cleared in every case.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalvaza.inapppurchases.google.InAppPurchases;

import java.util.List;

public class PurchasesUpdatedListener implements com.android.billingclient.api.PurchasesUpdatedListener {
    private final InAppPurchases inAppPurchases;

    public PurchasesUpdatedListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d("InAppPurchases",
                "PurchasesUpdatedListener::onPurchasesUpdated responseCode: " + InAppPurchases.getBillingResponse(responseCode) + " purchases: " + (purchases != null ? purchases.size() : 0));

        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                if (Log.isLoggable("InAppPurchases", Log.VERBOSE)) {
                    Log.v("InAppPurchases", purchase.getOriginalJson());
                }
                com.zalvaza.inapppurchases.google.data.Purchase registeredPurchase = new com.zalvaza.inapppurchases.google.data.Purchase(billingResult, purchase);
                // These are the same two codes for which the data Purchase constructor keeps the
                // library purchase state instead of -1.
                if (responseCode == BillingResponseCode.OK || responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    this.inAppPurchases.putPurchase(registeredPurchase);
                }
                this.inAppPurchases.getUnityProxyListener().PurchaseUpdated(registeredPurchase);
            }
        } else {
            // Covers any null or empty list, whatever the response code.
            this.inAppPurchases.getUnityProxyListener().PurchaseUpdated(new com.zalvaza.inapppurchases.google.data.Purchase(billingResult, this.inAppPurchases.getCurrentlyProcessedProduct()));
        }
        this.inAppPurchases.setCurrentlyProcessedProduct(null);
    }
}
