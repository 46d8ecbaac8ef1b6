// Stand-in for Google Play billing (not here): the billing configuration of the user's store.
package com.android.billingclient.api;

public final class BillingConfig {

    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
