/*
 * Wraps the Google Play Billing client in a singleton that the Unity layer drives, reporting every
 * outcome through a UnityProxyListener that must be set before any call that reports. Each public
 * operation is packed into a BillingRunnable and handed to executeBillingRequest, which runs it at
 * once on a ready client or otherwise starts a connection. Requests that arrive while a connection
 * is pending wait in a queue; when setup finishes, all of them run, or all fail with the setup
 * response. Product details and purchases are cached in two maps, each guarded by its own lock and
 * filled by the listener classes through putProduct and putPurchase. initialize builds the client,
 * so it must run before any other billing operation, and currentlyProcessedProduct marks a
 * purchase flow in progress.
 */
package com.zalvaza.inapppurchases.google;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvaza.UnityApi;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.inapppurchases.google.data.Purchase;
import com.zalvaza.inapppurchases.google.listeners.AcknowledgeListener;
import com.zalvaza.inapppurchases.google.listeners.ConsumeListener;
import com.zalvaza.inapppurchases.google.listeners.FetchTokenAndConsumePurchasesListener;
import com.zalvaza.inapppurchases.google.listeners.ProductDetailsResponseListener;
import com.zalvaza.inapppurchases.google.listeners.PurchasesResponseListener;
import com.zalvaza.inapppurchases.google.listeners.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public final class InAppPurchases {

    // LogTAG
    public static final String TAG = "InAppPurchases";

    // Singleton
    private static InAppPurchases _instance;

    // Google Play Billing library components
    private BillingClient billingClient;
    /**
     * True from startConnection until setup finishes or the service disconnects; while it is set,
     * new requests are queued instead of starting a second connection.
     */
    private boolean billingClientConnecting;
    /**
     * Filled from the billing config after a successful connection in initialize; null before
     * that, or when the config comes back null.
     */
    private String storeCountryCode;

    // Catalogs
    private final Map<String, Product> products = new HashMap<>();
    /**
     * Keyed by purchase token rather than product id, so several purchases of one product each
     * keep an entry, and a repeated token replaces the earlier entry.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();

    // Current processing item status
    private String currentlyProcessedProduct;
    /**
     * Created once in the constructor and given to every client that initialize builds, so
     * purchase updates keep reaching this instance when the client is replaced.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    // UnityProxy callbacks
    private UnityProxyListener unityProxyListener;

    // Queue for BillingClient-dependent operations
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<>();

    /**
     * run performs the request against a connected client; onRequestError reports the failure to
     * Unity when connection setup fails, and purchase also calls it from its own exception path.
     */
    private interface BillingRunnable extends Runnable {

        void onRequestError(int responseCode, String debugMessage);
    }

    // singleton
    private InAppPurchases() {
        purchasesUpdatedListener = new PurchasesUpdatedListener(this);
    }

    // Main API

    public static synchronized InAppPurchases getInstance() {
        // Synchronized so concurrent first calls cannot create two instances; after destroy clears
        // _instance, the next call builds a fresh object with empty caches and no proxy listener.
        if (_instance == null) {
            _instance = new InAppPurchases();
        }
        return _instance;
    }

    public void initialize() {
        Log.i(TAG, "initialize");
        // A client that is already connected is reused as is, and success is reported at once
        // without any new request.
        if (billingClient != null && billingClient.isReady()) {
            unityProxyListener.InitializeSucceeded();
            return;
        }
        // A new client replaces any existing one that is not ready, after ending its connection, so
        // the new client starts its own.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClientConnecting = false;
        }
        // Built from the current Unity activity, with pending purchases enabled for one-time
        // products and automatic reconnection of the service.
        billingClient = BillingClient.newBuilder(UnityApi.getCurrentActivity())
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .enableAutoServiceReconnection()
                .setListener(purchasesUpdatedListener)
                .build();
        // Success is reported only after the billing config callback, so storeCountryCode is
        // already set when Unity receives InitializeSucceeded.
        startBillingServiceConnection(new BillingRunnable() {

            @Override
            public void run() {
                billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (billingResult, billingConfig) -> {
                    // The billing result is not inspected here, so a failed config fetch still
                    // reports InitializeSucceeded, with the country code null when no config is
                    // returned.
                    storeCountryCode = billingConfig != null ? billingConfig.getCountryCode() : null;
                    unityProxyListener.InitializeSucceeded();
                });
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.InitializeFailed(debugMessage);
            }
        });
    }

    /**
     * The next getInstance returns a new object, so Unity must set a proxy listener and call
     * initialize again before further calls.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        billingClient.endConnection();
        _instance = null;
    }

    /**
     * Both arrays must be non-null, since each is iterated directly; an empty array just
     * contributes no query.
     */
    public void queryInventory(final String[] oneTimeProductsIds, final String[] subscriptionsIds) {
        Log.i(TAG, "queryInventory");

        executeBillingRequest(new BillingRunnable() {
            @Override public void run() {
                // up to two queries (inapp and subs), depending on whether we have one time products
                // and/or subscriptions defined in IAP module configuration
                List<QueryProductDetailsParams.Product> inAppProductList = new ArrayList<>();
                for (String productId : oneTimeProductsIds) {
                    inAppProductList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }
                // listCount counts the non-empty lists. For example, two one-time ids and no
                // subscription ids give listCount 1, so only the INAPP query is sent and the
                // listener waits for that one response.
                int listCount = inAppProductList.size() > 0 ? 1 : 0;
                List<QueryProductDetailsParams.Product> subProductList = new ArrayList<>();
                for (String productId : subscriptionsIds) {
                    subProductList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                }
                listCount += subProductList.size() > 0 ? 1 : 0;
                ProductDetailsResponseListener callback = new ProductDetailsResponseListener(InAppPurchases.this);
                // The expected count is set before either query starts, so the listener knows how
                // many responses to collect before the first one can arrive.
                callback.waitForResponses(listCount);
                if (inAppProductList.size() > 0) {
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(inAppProductList)
                                    .build(),
                            callback);
                }

                if (subProductList.size() > 0) {
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(subProductList)
                                    .build(),
                            callback);
                }
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.QueryInventoryFailed(debugMessage);
            }
        });
    }

    public void queryPurchases() {
        Log.i(TAG, "queryPurchases");
        // Reported before the connection check, so Unity sees this start notice even when the
        // request later fails with QueryPurchasesFailed.
        unityProxyListener.QueryPurchasesStarted();

        executeBillingRequest(new BillingRunnable() {
            @Override public void run() {
                PurchasesResponseListener callback = new PurchasesResponseListener(InAppPurchases.this);
                // Both product types are always queried, so exactly two responses are expected.
                callback.waitForResponses(2);
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        callback);
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        callback);
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.QueryPurchasesFailed(debugMessage);
            }
        });
    }

    public void purchase(String productId) {
        purchase(productId, null, null, null);
    }

    /**
     * No offer token is passed, so a subscription bought through this overload uses its first
     * offer.
     */
    public void purchase(String productId, String oldProductId, String oldPurchaseToken) {
        purchase(productId, oldProductId, oldPurchaseToken, null);
    }

    public void purchase(String productId, String offerToken) {
        purchase(productId, null, null, offerToken);
    }

    /**
     * Every overload ends here, with null for each argument it does not take.
     */
    public void purchase(final String productId, final String oldProductId, final String oldPurchaseToken, final String offerToken) {
        Log.i(TAG, "purchase productId: " + productId + " oldProductId: " + oldProductId +
                " oldPurchaseToken: " + oldPurchaseToken + " offerToken: " + offerToken);
        executeBillingRequest(new BillingRunnable() {
            @Override public void run() {
                ProductDetails productDetails = null;
                try {
                    synchronized (products) {
                        // An id that no queryInventory response has stored yields null here; the
                        // resulting NullPointerException is caught below while productDetails is
                        // still null and is reported as ITEM_UNAVAILABLE.
                        productDetails = products.get(productId).productDetails;
                    }

                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsPair = BillingFlowParams.ProductDetailsParams.newBuilder();
                    productDetailsParamsPair.setProductDetails(productDetails);

                    // Only subscriptions need an offer token; one-time products are launched with
                    // their details alone.
                    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        // An empty string counts as no token, the same as null.
                        if (offerToken != null && !offerToken.isEmpty()) {
                            productDetailsParamsPair.setOfferToken(offerToken);
                        } else {
                            // if no offer token specified, use default
                            productDetailsParamsPair.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                        }
                    }

                    BillingFlowParams.Builder paramsBuilder =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsPair.build()));

                    // A subscription update is attached only when both the old id and the old
                    // token are non-empty; only the token is passed on to the billing library.
                    if (oldProductId != null && !oldProductId.isEmpty() && oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
                        BillingFlowParams.SubscriptionUpdateParams.Builder subParamsBuilder =
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                        subParamsBuilder.setOldPurchaseToken(oldPurchaseToken);
                        paramsBuilder.setSubscriptionUpdateParams(subParamsBuilder.build());
                    }

                    // Set before launching, so isOperationInProgress reports true while the flow
                    // is open; it is cleared by onRequestError here, or through
                    // setCurrentlyProcessedProduct.
                    currentlyProcessedProduct = productId;
                    billingClient.launchBillingFlow(UnityApi.getCurrentActivity(), paramsBuilder.build());
                } catch (Exception ex) {
                    // Whether productDetails was obtained decides the code: a null value means the
                    // lookup failed, while any later exception becomes a generic ERROR.
                    if (productDetails == null) {
                        Log.e(TAG, String.format("No ProductDetails found for productId %s, possible misconfiguration in Google Play Console", productId), ex);
                        onRequestError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                "Couldn't find any configured products matching given productId");
                    } else {
                        Log.e(TAG, String.format("Exception caught while launching purchase flow for productId %s, aborting.", productId), ex);
                        onRequestError(BillingClient.BillingResponseCode.ERROR,
                                "Exception caught while launching purchase flow, please refer to native logs for more information.");
                    }
                }
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                // Clears the in-progress mark and reports the failure as a Purchase that carries
                // the product id, the response code and the message.
                currentlyProcessedProduct = null;
                unityProxyListener.PurchaseUpdated(new Purchase(productId, responseCode, debugMessage));
            }
        });
    }

    public void consume(final String productId, final String purchaseToken) {
        Log.i(TAG, "consume productId: " + productId + " purchaseToken: " + purchaseToken);
        // With no token, the consume goes through fetchTokenAndConsume, which looks the token up
        // among the owned purchases.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            fetchTokenAndConsume(productId);
            return;
        }
        executeBillingRequest(new BillingRunnable() {
            @Override public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                billingClient.consumeAsync(consumeParams, new ConsumeListener(InAppPurchases.this, productId));
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.ConsumeFailed(productId, debugMessage);
            }
        });
    }

    public void fetchTokenAndConsume(final String productId) {
        Log.i(TAG, "fetchTokenAndConsume productId: " + productId);
        executeBillingRequest(new BillingRunnable() {

            @Override public void run() {
                // Only one-time purchases are queried, since only these are consumed.
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new FetchTokenAndConsumePurchasesListener(InAppPurchases.this, productId));
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.ConsumeFailed(productId, debugMessage);
            }
        });
    }

    public void acknowledge(final String productId, final String purchaseToken) {
        Log.i(TAG, "acknowledge productId: " + productId + " purchaseToken: " + purchaseToken);
        // Unlike consume, this has no token lookup, so an empty token fails at once without any
        // billing call.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            unityProxyListener.AcknowledgeFailed(productId, "Token is empty");
            return;
        }
        executeBillingRequest(new BillingRunnable() {
            @Override public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(InAppPurchases.this, productId, purchaseToken));
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.AcknowledgeFailed(productId, debugMessage);
            }
        });
    }

    public List<Product> getInventory() {
        synchronized (products) {
            // A copy is returned under the lock, so callers can iterate it while listeners keep
            // adding entries.
            return new ArrayList<>(products.values());
        }
    }

    public List<Purchase> getPurchases() {
        synchronized (purchases) {
            // A copy is returned under the lock, so callers can iterate it while purchases are
            // added.
            return new ArrayList<>(purchases.values());
        }
    }

    public boolean isOperationInProgress() {
        Log.i(TAG, "isOperationInProgress");
        // True while a purchase flow is in progress or the client is not connected; billingClient
        // must exist, so this needs a prior initialize.
        return currentlyProcessedProduct != null || !billingClient.isReady();
    }

    public String getStoreCountryCode(){
        Log.i(TAG, "getStoreCountryCode");
        return storeCountryCode;
    }

    //Getters & Setters
    public void putProduct(Product product) {
        synchronized (products) {
            products.put(product.productId, product);
        }
    }

    public void putPurchase(Purchase purchase) {
        synchronized (purchases) {
            // The token is the key, so storing the same token twice keeps only the latest
            // purchase.
            purchases.put(purchase.purchaseToken, purchase);
        }
    }

    public String getCurrentlyProcessedProduct() {
        return currentlyProcessedProduct;
    }

    public void setCurrentlyProcessedProduct(String currentlyProcessedProduct) {
        this.currentlyProcessedProduct = currentlyProcessedProduct;
    }

    public UnityProxyListener getUnityProxyListener() {
        return unityProxyListener;
    }

    public void setUnityProxyListener(UnityProxyListener unityProxyListener) {
        this.unityProxyListener = unityProxyListener;
    }

    /* Helpers */
    public static String getBillingResponse(int responseCode) {
        // Turns response codes into names for logs and error messages; an unlisted code such as 99
        // becomes "UNKNOWN(99)", and Locale.US keeps its digits in a fixed format.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";

            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";

            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";

            default:
                return String.format(Locale.US, "UNKNOWN(%d)", responseCode);

        }
    }

    private void startBillingServiceConnection(final BillingRunnable runnable) {
        Log.i(TAG, "startBillingServiceConnection");
        // Only the first caller starts a connection; while one is pending, later requests join the
        // queue and wait for its result.
        if (billingClientConnecting) {
            runnablesQueue.add(runnable);
            return;
        }
        billingClientConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                Log.i(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + getBillingResponse(responseCode));
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The request that started the connection runs first, then the queued ones in
                    // arrival order.
                    if (runnable != null) {
                        runnable.run();
                    }
                    // Requests run during this loop see a ready client, so executeBillingRequest
                    // runs them directly instead of queuing them again.
                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().run();
                    }
                } else {
                    // On failure, the starting request and every queued one receive the same code,
                    // with the code's name as the debug message.
                    if (runnable != null) {
                        runnable.onRequestError(responseCode, getBillingResponse(responseCode));
                    }
                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().onRequestError(responseCode, getBillingResponse(responseCode));
                    }
                }
                // Cleared only after the queue is drained, so requests made while the callbacks
                // run cannot start another connection.
                billingClientConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "BillingClientStateListener::onBillingServiceDisconnected");
                // Clearing the flag lets the next request made while the client is not ready start
                // a new connection; nothing queued is run or failed here.
                billingClientConnecting = false;
            }
        });
    }

    private void executeBillingRequest(BillingRunnable request) {
        // A ready client runs the request on the caller's thread; otherwise the request waits on
        // the connection, failing with its setup code.
        if (billingClient != null && billingClient.isReady()) {
            request.run();
        } else {
            startBillingServiceConnection(request);
        }
    }
}
