// Stand-in for Google Play billing (not here): a catalogue product, as the console publishes it. A subscription has one
// offer per offer token; a one-time product has none.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    final List<String> offerTokens;

    public ProductDetails(String productId, String productType, String... offerTokens) {
        this.productId = productId;
        this.productType = productType;
        this.offerTokens = Arrays.asList(offerTokens);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!productType.equals(BillingClient.ProductType.SUBS)) {
            return null;
        }
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        for (String offerToken : offerTokens) {
            offers.add(new SubscriptionOfferDetails(offerToken));
        }
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
