// Stand-in for Google Play billing (not here): told the outcome of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
