// Stand-in for Google Play billing (not here): the parameters of a billing configuration request (none are needed).
package com.android.billingclient.api;

public final class GetBillingConfigParams {

    private GetBillingConfigParams() { }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
