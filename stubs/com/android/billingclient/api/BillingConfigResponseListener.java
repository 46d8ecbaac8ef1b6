// Stand-in for Google Play billing (not here): told the billing configuration.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {

    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
