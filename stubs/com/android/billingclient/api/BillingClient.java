// Stand-in for Google Play billing's client (not here), working against the PlayStore stand-in.
// Every answer comes later on the main thread, as from the billing service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int NETWORK_ERROR = 12;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int FEATURE_NOT_SUPPORTED = -2;

        private BillingResponseCode() { }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() { }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean ended;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup depends only on PlayStore.serviceAvailable, and onBillingServiceDisconnected is
        // never called here, unlike Play Billing, which calls it when the service connection
        // drops.
        mainHandler.post(() -> {
            // An ended client reports nothing more.
            if (ended) {
                return;
            }
            ready = PlayStore.serviceAvailable;
            listener.onBillingSetupFinished(ready
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
        });
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        BillingResult failure = requestFailure();
        // The country comes from the device's first locale here, whereas Play Billing reports the
        // country of the user's Play account.
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        mainHandler.post(() -> listener.onBillingConfigResponse(
                orOk(failure), failure != null ? null : new BillingConfig(country)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult failure = requestFailure();
        List<ProductDetails> found = new ArrayList<>();
        synchronized (PlayStore.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = PlayStore.catalogue.get(product.productId);
                if (failure == null && details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(orOk(failure), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult failure = requestFailure();
        List<Purchase> found = failure != null ? Collections.emptyList() : PlayStore.ownedOfType(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(orOk(failure), found));
    }

    /**
     * Opens the purchase flow; its outcome reaches the client's PurchasesUpdatedListener later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult failure = requestFailure();
        // Only the first product is bought and the activity is ignored, so no purchase screen
        // appears, unlike Play Billing.
        BillingFlowParams.ProductDetailsParams productParams = params.productDetailsParamsList.get(0);
        ProductDetails details = productParams.productDetails;
        if (failure == null && details.getProductType().equals(ProductType.SUBS)
                && !details.offerTokens.contains(productParams.offerToken)) {
            failure = result(BillingResponseCode.DEVELOPER_ERROR, "Invalid offer token.");
        }
        if (failure == null && details.getProductType().equals(ProductType.INAPP)
                && PlayStore.ownsProduct(details.getProductId())) {
            failure = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        if (failure != null) {
            BillingResult error = failure;
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(error, null));
            return failure;
        }
        String oldPurchaseToken = params.subscriptionUpdateParams != null
                ? params.subscriptionUpdateParams.oldPurchaseToken : null;
        mainHandler.post(() -> finishPurchase(details, oldPurchaseToken));
        return result(BillingResponseCode.OK, "");
    }

    private void finishPurchase(ProductDetails details, String oldPurchaseToken) {
        Purchase purchase;
        synchronized (PlayStore.class) {
            if (!PlayStore.nextPurchasePaid) {
                purchase = null;
            } else {
                PlayStore.nextPurchasePaid = false;
                purchase = newPurchase(details.getProductId());
                if (oldPurchaseToken != null) {
                    PlayStore.owned.remove(oldPurchaseToken);
                }
                PlayStore.owned.put(purchase.getPurchaseToken(), purchase);
            }
        }
        if (purchase == null) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
    }

    private static Purchase newPurchase(String productId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            // No store key signs purchases here.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult failure = requestFailure();
        boolean consumed;
        synchronized (PlayStore.class) {
            consumed = failure == null && PlayStore.owned.remove(params.purchaseToken) != null;
        }
        BillingResult answer = ownedAnswer(failure, consumed);
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult failure = requestFailure();
        boolean acknowledged = false;
        synchronized (PlayStore.class) {
            Purchase purchase = PlayStore.owned.get(params.purchaseToken);
            if (failure == null && purchase != null) {
                PlayStore.owned.put(params.purchaseToken, purchase.acknowledged());
                acknowledged = true;
            }
        }
        BillingResult answer = ownedAnswer(failure, acknowledged);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /** Why a request can't be served now, or null when it can. */
    private BillingResult requestFailure() {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected.");
        }
        if (!PlayStore.networkAvailable) {
            return result(BillingResponseCode.NETWORK_ERROR, "Network is unreachable.");
        }
        return null;
    }

    private static BillingResult orOk(BillingResult failure) {
        return failure != null ? failure : result(BillingResponseCode.OK, "");
    }

    /** The answer to a request on an owned purchase: done, or the purchase is not owned. */
    private static BillingResult ownedAnswer(BillingResult failure, boolean done) {
        return failure != null || done ? orOk(failure) : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here; Play Billing's build() throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Ignored here, since the connection is never reported as lost.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here, unlike Play Billing, whose build() throws.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
