// Stand-in for the Google Play Store on the device and the catalogue of its console (Google Play
// billing is not here). It keeps in memory what the store holds: the products that the console
// publishes, the purchases that this user owns, and whether the billing service and the network
// answer. Purchases are unpaid (the user cancels) unless a test's own call pays for the next one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {

    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Owned purchases by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static boolean serviceAvailable = true;
    static boolean networkAvailable = true;
    static boolean nextPurchasePaid;

    private PlayStore() { }

    /** Puts a product into the console's catalogue, as the console does. */
    public static synchronized void publish(ProductDetails productDetails) {
        catalogue.put(productDetails.getProductId(), productDetails);
    }

    /** Without the billing service, connection setup fails. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** Without the network, requests on a connected client fail. */
    public static synchronized void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    /** The user pays for the next purchase instead of cancelling it. For tests only. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** A new device: empty catalogue, nothing owned, everything available. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        serviceAvailable = true;
        networkAvailable = true;
        nextPurchasePaid = false;
    }

    static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            ProductDetails details = catalogue.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    static synchronized boolean ownsProduct(String productId) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }
}
