/*
 * Collects the answers to owned-purchase queries for InAppPurchases. waitForResponses raises a
 * counter before the queries go out. Each answer then either ends the round with a failure or
 * stores its purchases and lowers the counter. An answer that finds the counter at zero is logged
 * and dropped, so the counter has to be raised first.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalvaza.inapppurchases.google.InAppPurchases;

import java.util.List;

/**
 * One instance counts several owned purchases queries, stores each purchase as restored and
 * reports QueryPurchasesSucceeded once, after the last pending response.
 */
public final class PurchasesResponseListener implements com.android.billingclient.api.PurchasesResponseListener {
    private final InAppPurchases inAppPurchases;

    private int pendingResponses = 0;

    public PurchasesResponseListener(InAppPurchases inAppPurchases)
    {
        this.inAppPurchases = inAppPurchases;
    }

    public PurchasesResponseListener waitForResponses(int count)
    {
        // Adds rather than sets, so several calls add up; returning this lets the call chain onto
        // the constructor.
        pendingResponses += count;
        return this;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Log.d("InAppPurchases", String.format("PurchasesResponseListener::onQueryPurchasesResponse responseCode: %s purchases: %d", InAppPurchases.getBillingResponse(responseCode), list != null ? list.size() : 0));

        if (pendingResponses == 0) {
            Log.d("InAppPurchases", "PurchasesResponseListener::onQueryPurchasesResponse Received response when none required, ignoring");
            return;
        }

        if (responseCode != BillingResponseCode.OK) {
            this.inAppPurchases.getUnityProxyListener().QueryPurchasesFailed(InAppPurchases.getBillingResponse(responseCode));
            // The first failure zeroes the counter, so later answers of the same round are ignored
            // and only one QueryPurchasesFailed goes out.
            pendingResponses = 0;
            return;
        }

        if (list != null) {
            for (Purchase purchase : list) {
                // The true argument is what InAppPurchasesTest reads back as the stored purchase's
                // restored field.
                this.inAppPurchases.putPurchase(new com.zalvaza.inapppurchases.google.data.Purchase(billingResult, purchase, true));
            }
        }
        --pendingResponses;
        if (pendingResponses == 0) {
            Log.d("InAppPurchases", "PurchasesResponseListener::onQueryPurchasesResponse Received all responses");
            this.inAppPurchases.getUnityProxyListener().QueryPurchasesSucceeded();
        }
    }
}
