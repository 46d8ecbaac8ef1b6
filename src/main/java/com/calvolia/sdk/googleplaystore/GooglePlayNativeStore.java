/*
 * Bridges the Play billing library to a Unity game object: each request is wrapped in a
 * BillingRunnable and passed to executeBillingRequest, which runs it at once on a ready client or
 * hands it to startBillingServiceConnection. That method runs, or fails, every waiting request
 * when connection setup finishes. Results arrive on billing listener callbacks. Each callback
 * stores a payload in eventArgs under a random UUID and sends only that key through
 * UnitySendMessage; the receiver reads the payload back with getEventArgs. Product details and
 * owned purchases are cached in the skus and purchases maps, and currentlyProcessedSku ties a
 * launched billing flow to its update callback.
 */
package com.calvolia.sdk.googleplaystore;

import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Singleton with a private constructor; the shared instance is reached only through getInstance,
 * and all state lives in instance fields.
 */
public final class GooglePlayNativeStore
{
    private static final String TAG = "GooglePlayNativeStore";

    /**
     * Name of the Unity object that receives every message sent here; the constants below are
     * method names on that object, and each message argument is either empty or an eventArgs key.
     */
    private static final String UNITY_GAME_OBJECT                 = "GooglePlayNativeStore";
    private static final String UNITY_ON_ACKNOWLEDGE_FAILED       = "OnAcknowledgeFailed";
    private static final String UNITY_ON_ACKNOWLEDGE_SUCCEEDED    = "OnAcknowledgeSucceeded";
    private static final String UNITY_ON_CONSUME_FAILED           = "OnConsumeFailed";
    private static final String UNITY_ON_CONSUME_SUCCEEDED        = "OnConsumeSucceeded";
    private static final String UNITY_ON_INITIALIZE_FAILED        = "OnInitializeFailed";
    private static final String UNITY_ON_INITIALIZE_SUCCEEDED     = "OnInitializeSucceeded";
    private static final String UNITY_ON_PURCHASE_CANCELLED       = "OnPurchaseCancelled";
    private static final String UNITY_ON_PURCHASE_FAILED          = "OnPurchaseFailed";
    private static final String UNITY_ON_PURCHASE_OWNED           = "OnPurchaseOwned";
    private static final String UNITY_ON_PURCHASE_SUCCEEDED       = "OnPurchaseSucceeded";
    private static final String UNITY_ON_QUERY_INVENTORY_FAILED   = "OnQueryInventoryFailed";
    private static final String UNITY_ON_QUERY_INVENTORY_SUCCEEDED = "OnQueryInventorySucceeded";
    private static final String UNITY_ON_QUERY_PURCHASES_FAILED   = "OnQueryPurchasesFailed";
    private static final String UNITY_ON_QUERY_PURCHASES_STARTED   = "OnQueryPurchasesStarted";
    private static final String UNITY_ON_QUERY_PURCHASES_SUCCEEDED = "OnQueryPurchasesSucceeded";

    /**
     * Created lazily by getInstance and cleared by destroy, so a getInstance call after destroy
     * builds a new store with empty maps and no client.
     */
    private static GooglePlayNativeStore instance;

    /**
     * Null until initialize runs; executeBillingRequest and isOperationInProgress treat null the
     * same as a client that is not ready.
     */
    private BillingClient billingClient;
    /**
     * True from startConnection until setup finishes or the service disconnects; while set, new
     * requests wait in runnablesQueue instead of starting a second connection.
     */
    private boolean       billingClientConnecting;

    /**
     * Keyed by product id and filled by SkuDetailsResponseListener; purchase() takes its
     * SkuDetails from here, so a product must have come back from queryInventory before it can be
     * bought.
     */
    private final Map<String, ProductInfo>                skus        = new HashMap<>();
    /**
     * Keyed by purchase token and filled only by queryPurchases, so every entry has restored set;
     * consume's error path reads that flag from here.
     */
    private final Map<String, PurchaseSucceededEventArgs> purchases   = new HashMap<>();
    /**
     * Message payloads keyed by a fresh random UUID, so two messages about the same product never
     * share an entry.
     */
    private final Map<String, EventArgs>                  eventArgs   = new HashMap<>();
    /**
     * Requests that arrived while a connection was already starting; drained in FIFO order by
     * onBillingSetupFinished.
     */
    private final Queue<BillingRunnable>                  runnablesQueue = new LinkedList<>();

    /**
     * Set just before launchBillingFlow and cleared after each purchase update or purchase error;
     * names the product when the update carries no purchase list, and keeps isOperationInProgress
     * true meanwhile.
     */
    private String        currentlyProcessedSku;

    private GooglePlayNativeStore()
    {

    }

    /**
     * A null or empty token fails at once with OnAcknowledgeFailed without touching the client;
     * otherwise acknowledgePurchase runs through executeBillingRequest and AcknowledgeListener
     * reports the result. Every acknowledge message carries a ConsumeEventArgs holding the product
     * id and the token.
     */
    private void acknowledge(final String productId, final String token) {

        Log.d(TAG, "acknowledge");

        if (token == null || token.isEmpty()) {

            final String argsID = UUID.randomUUID().toString();
            eventArgs.put(argsID, new ConsumeEventArgs(productId, token));
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, argsID);
        } else {
            executeBillingRequest(new BillingRunnable() {

                // Called instead of run when connection setup returns a non-OK code.
                public void onRequestError()
                {
                    final String argsID = UUID.randomUUID().toString();
                    eventArgs.put(argsID, new ConsumeEventArgs(productId, token));
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, argsID);
                }

                public void run()
                {
                    final AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(productId, token));
                }
            });
        }
    }

    /**
     * Copy of one SkuDetails in the fields the Unity side reads; the SkuDetails object itself is
     * kept because launchBillingFlow needs it.
     */
    private final class ProductInfo {

        SkuDetails skuDetails;
        String type;
        String originalJson;
        String productId;
        String price;
        String currencyCode;
        double priceAmount;

        ProductInfo(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            productId       = skuDetails.getSku();
            price           = skuDetails.getPrice();
            // Micros divided by one million, e.g. 1990000 micros gives 1.99.
            priceAmount     = skuDetails.getPriceAmountMicros() / 1e6;
            currencyCode    = skuDetails.getPriceCurrencyCode();

            // TODO: Do not use reflection to read private members
            try {
                // Reads the private field named here by reflection; any exception, such as a
                // missing field, leaves originalJson empty instead of failing construction.
                Field field = skuDetails.getClass().getDeclaredField("mOriginalJson");
                field.setAccessible(true);
                originalJson = (String) field.get(skuDetails);
            } catch (Exception e) {
                originalJson = "";
            }

            // Only the SUBS type maps to SUBSCRIPTION; INAPP and any other type become IAP.
            switch (skuDetails.getType()) {
                case BillingClient.SkuType.SUBS:
                    type = "SUBSCRIPTION";
                    break;
                default:
                    type = "IAP";
            }
        }
    }

    /**
     * Common base of every payload stored in eventArgs; the receiver gets one back with
     * getEventArgs and checks its subtype.
     */
    private class EventArgs
    {
        String productId;
    }

    /**
     * Payload for a successful purchase and the value type of the purchases cache; restored is
     * true when built from queryPurchases and false when built from a purchase update.
     */
    private final class PurchaseSucceededEventArgs extends EventArgs
    {
        String  oldPurchaseToken;
        String  purchaseToken;

        private String originalJson;
        private String signature;
        boolean restored;

        PurchaseSucceededEventArgs(Purchase purchase) {
            this(purchase, false);
        }

        PurchaseSucceededEventArgs(Purchase purchase, boolean restored) {
            this.productId     = purchase.getSku();
            this.purchaseToken = purchase.getPurchaseToken();
            this.originalJson  = purchase.getOriginalJson();
            this.signature     = purchase.getSignature();
            this.restored      = restored;
        }

        /**
         * Same fields taken from a purchase history record instead of a live Purchase.
         */
        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseHistoryRecord) {
            this(purchaseHistoryRecord, false);
        }

        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseHistoryRecord, boolean restored) {
            this.productId     = purchaseHistoryRecord.getSku();
            this.purchaseToken = purchaseHistoryRecord.getPurchaseToken();
            this.originalJson  = purchaseHistoryRecord.getOriginalJson();
            this.signature     = purchaseHistoryRecord.getSignature();
            this.restored      = restored;
        }
    }

    /**
     * Carries only the product id, which is null when an update without purchases arrives while no
     * flow started by purchase() is pending.
     */
    private final class PurchaseFailedEventArgs extends EventArgs
    {
        PurchaseFailedEventArgs(String productId) {
            this.productId = productId;
        }
    }

    /**
     * Payload for both consume and acknowledge messages; restored is copied from the purchases
     * cache only where a caller passes it.
     */
    private final class ConsumeEventArgs extends EventArgs
    {
        String  purchaseToken;
        boolean restored;

        ConsumeEventArgs(PurchaseSucceededEventArgs purchaseArgs) {
            this.productId     = purchaseArgs.productId;
            this.purchaseToken = purchaseArgs.purchaseToken;
            this.restored      = purchaseArgs.restored;
        }

        /**
         * Used when the token was never found; the token becomes an empty string, not null.
         */
        ConsumeEventArgs(String productId) {
            this.productId     = productId;
            this.purchaseToken = "";
        }

        /**
         * restored keeps its default false.
         */
        ConsumeEventArgs(String productId, String purchaseToken) {
            this.productId     = productId;
            this.purchaseToken = purchaseToken;
        }

        ConsumeEventArgs(String productId, String purchaseToken, boolean restored) {
            this.productId     = productId;
            this.purchaseToken = purchaseToken;
            this.restored      = restored;
        }
    }

    /**
     * Every billing request is one of these: run executes once the client is ready, and
     * onRequestError is called instead when connection setup fails, so each caller sends its own
     * failure message there.
     */
    private interface BillingRunnable extends Runnable
    {
        void onRequestError();
    }

    /**
     * Registered on the client in initialize and receives the outcome of launchBillingFlow. A
     * non-empty purchase list gives one message per purchase, chosen by response code; an empty or
     * null list gives a single message for currentlyProcessedSku.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

            Log.d(TAG, "PurchasesUpdatedListener::onPurchasesUpdated " +
                    "responseCode: " + getBillingResponse(billingResult.getResponseCode()) + " " +
                    "purchases: " + (purchases != null ? purchases.size() : 0));

            if (purchases != null && purchases.size() > 0) {

                switch (billingResult.getResponseCode()) {

                    case BillingClient.BillingResponseCode.USER_CANCELED:

                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String argsID = UUID.randomUUID().toString();
                            eventArgs.put(argsID, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, argsID);
                        }

                        break;

                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:

                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String argsID = UUID.randomUUID().toString();
                            eventArgs.put(argsID, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, argsID);
                        }

                        break;

                    // Success payloads carry token, JSON and signature with restored false; these
                    // purchases are not added to the purchases cache.
                    case BillingClient.BillingResponseCode.OK:

                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String argsID = UUID.randomUUID().toString();
                            eventArgs.put(argsID, new PurchaseSucceededEventArgs(purchase));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_SUCCEEDED, argsID);
                        }

                        break;

                    // Any other code, such as ERROR or ITEM_UNAVAILABLE, reports each listed
                    // purchase as failed.
                    default:

                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String argsID = UUID.randomUUID().toString();
                            eventArgs.put(argsID, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, argsID);
                        }
                }
            } else {
                // With no purchase list, the product id can only come from currentlyProcessedSku,
                // which purchase() set before launching the flow.
                final String argsID = UUID.randomUUID().toString();
                eventArgs.put(argsID, new PurchaseFailedEventArgs(currentlyProcessedSku));

                // Only cancel and already-owned get their own messages; every other code,
                // including OK with an empty list, becomes OnPurchaseFailed.
                switch (billingResult.getResponseCode()) {

                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, argsID);
                        break;

                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, argsID);
                        break;

                    default:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, argsID);
                }
            }

            // Cleared after every update, whether or not purchase() started it, so
            // isOperationInProgress drops back to false.
            currentlyProcessedSku = null;
        }
    };

    /**
     * Synchronized so concurrent first calls create only one instance; the other methods are not
     * synchronized.
     */
    public static synchronized GooglePlayNativeStore getInstance()
    {
        if (instance == null) {
            instance = new GooglePlayNativeStore();
        }

        return instance;
    }

    /**
     * Without a token, the token is first looked up in purchase history; with one, consumeAsync
     * runs through executeBillingRequest. The error path copies the restored flag from the
     * purchases cache when the token is cached there, and uses false when it is not.
     */
    private void consume(final String productId, final String token) {

        Log.d(TAG, "consume");

        if (token == null || token.isEmpty()) {
            fetchTokenAndConsume(productId);

            return;
        }

        executeBillingRequest(new BillingRunnable() {

            public void onRequestError()
            {
                final String argsID = UUID.randomUUID().toString();

                boolean restored = false;
                if (purchases.containsKey(token)) {
                    restored = purchases.get(token).restored;
                }

                eventArgs.put(argsID, new ConsumeEventArgs(productId, token, restored));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
            }

            public void run()
            {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();

                // ConsumeListener reports with the token returned by the library callback, not the
                // one passed here.
                billingClient.consumeAsync(consumeParams, new ConsumeListener(productId));
            }
        });
    }

    /**
     * Needs initialize to have created the client. Clearing instance makes the next getInstance
     * build a new store; this object keeps its own maps.
     */
    private void destroy() {

        Log.d(TAG, "destroy");

        billingClient.endConnection();
        instance = null;
    }

    /**
     * A ready client runs the request synchronously on the caller's thread; otherwise the request
     * joins or starts a connection attempt and runs later from the setup callback, or gets
     * onRequestError.
     */
    private void executeBillingRequest(BillingRunnable billingRunnable) {

        Log.d(TAG, "executeBillingRequest");

        if (billingClient == null || !billingClient.isReady()) {
            startBillingServiceConnection(billingRunnable);
        } else {
            billingRunnable.run();
        }
    }

    /**
     * Queries INAPP purchase history; FetchTokenAndConsumePurchaseHistoryListener picks the first
     * record for the product and calls consume again with its token, this time taking the direct
     * path.
     */
    private void fetchTokenAndConsume(final String productId) {

        Log.d(TAG, "fetchTokenAndConsume");

        executeBillingRequest(new BillingRunnable() {

            public void onRequestError()
            {
                final String argsID = UUID.randomUUID().toString();
                eventArgs.put(argsID, new ConsumeEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
            }

            public void run()
            {
                billingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP,
                        new FetchTokenAndConsumePurchaseHistoryListener(productId));
            }
        });
    }

    /**
     * Returns a new list, so later changes to the map do not alter a list already handed out; the
     * elements themselves are shared.
     */
    private List<ProductInfo> getInventory() {
        return new ArrayList<>(skus.values());
    }

    private List<PurchaseSucceededEventArgs> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /**
     * Returns the payload for a key sent in a message, or null for an unknown key; reading does
     * not remove the entry.
     */
    private EventArgs getEventArgs(final String argsID)
    {
        EventArgs args = null;
        try {
            args = eventArgs.get(argsID);
        } catch (Exception e) {
        }

        return args;
    }

    /**
     * A ready client reports success at once. Otherwise a new client is built on the current Unity
     * activity with pending purchases enabled and the update listener, replacing any client that
     * exists but is not ready, and the connection result decides between the success and failure
     * messages.
     */
    private void initialize()
    {
        Log.d(TAG, "initialize");

        if (billingClient == null || !billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases()
                    .setListener(mPurchasesUpdatedListener)
                    .build();
        } else {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            return;
        }

        startBillingServiceConnection(new BillingRunnable() {

            public void onRequestError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_FAILED, "");
            }

            public void run()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            }
        });
    }

    /**
     * True while a launched flow has not been answered, or while the client is missing or not
     * ready; e.g. after a successful initialize and with no flow pending it is false.
     */
    private boolean isOperationInProgress()
    {
        Log.d(TAG, "isOperationInProgress");
        return currentlyProcessedSku != null
                || (billingClient == null || !billingClient.isReady());
    }

    /**
     * Plain purchase with no product to replace.
     */
    private void purchase(final String productId)
    {
        purchase(productId, null);
    }

    /**
     * Launches the billing flow for productId; a non-empty oldProductId is passed as the old SKU
     * for the library's replacement flow. Failures, including a product missing from skus, send
     * OnPurchaseFailed and clear currentlyProcessedSku.
     */
    private void purchase(final String productId, final String oldProductId)
    {
        Log.d(TAG, "purchase");

        executeBillingRequest(new BillingRunnable() {

            public void onRequestError()
            {
                final String argsID = UUID.randomUUID().toString();
                eventArgs.put(argsID, new PurchaseFailedEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, argsID);

                currentlyProcessedSku = null;
            }

            public void run()
            {
                // skus.get returns null for a product that queryInventory never returned, and
                // reading skuDetails from it throws the NullPointerException caught below.
                try {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setSkuDetails(skus.get(productId).skuDetails);

                    if (oldProductId != null && !oldProductId.isEmpty()) {
                        builder.setOldSku(oldProductId);
                    }

                    // Must be set before launchBillingFlow so the update callback can name the
                    // product if it gets no purchase list.
                    currentlyProcessedSku   = productId;
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, builder.build());
                }
                catch (NullPointerException e) {
                    Log.e(TAG, String.format(
                            "No SkuDetails found for productId %s, " +
                                    "possible misconfiguration in Google Play Console", productId));

                    // Reuses the error path so the failure message and the reset of
                    // currentlyProcessedSku stay in one place.
                    onRequestError();
                }
            }
        });
    }

    /**
     * The same id list is queried twice, as INAPP and as SUBS, with one listener expecting two
     * responses. OnQueryInventorySucceeded is sent only after both return OK, and
     * OnQueryInventoryFailed on the first non-OK response. Results add to skus and overwrite
     * entries with the same id; older entries are not cleared.
     */
    private void queryInventory(final String[] skus)
    {
        Log.d(TAG, "querySkuDetails");

        executeBillingRequest(new BillingRunnable() {

            public void onRequestError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }

            public void run()
            {
                SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener();
                skuDetailsResponseListener.waitForResponses(2);    // 1 param to retrieve INAPP SKUs, and another one for SUBS SKUs

                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                skuDetailsParams.setSkusList(Arrays.asList(skus));
                skuDetailsParams.setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);
                
                // The builder is reused, so the second query keeps the same id list and changes
                // only the type.
                skuDetailsParams.setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);
            }
        });
    }

    /**
     * Sends OnQueryPurchasesStarted before any billing work, so it is sent even when connection
     * setup later fails. The synchronous queryPurchases results for INAPP and SUBS feed one
     * counting listener with a null history list, and every owned purchase lands in purchases with
     * restored set.
     */
    private void queryPurchases() {

        Log.d(TAG, "queryPurchases");

        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_STARTED, "");

        executeBillingRequest(new BillingRunnable() {

            public void onRequestError()
            {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
            }

            public void run()
            {
                PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener();
                purchaseHistoryResponseListener.waitForResponses(2);    // 1 param to retrieve INAPP purchases, and another one for SUBS purchases

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());

                purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());
            }
        });
    }

    /**
     * The first caller starts the connection; callers arriving while it is in progress are queued.
     * On an OK setup the first caller's runnable runs, then every queued one in order; on any
     * other code each gets onRequestError instead. A disconnect only clears the flag and leaves
     * the queue for the next setup to drain.
     */
    private void startBillingServiceConnection(BillingRunnable billingRunnable) {

        Log.d(TAG, "startBillingServiceConnection");

        if (billingClientConnecting) {
            runnablesQueue.add(billingRunnable);
            return;
        } else {
            billingClientConnecting = true;
        }

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "BillingClientStateListener::onBillingServiceDisconnected");
                billingClientConnecting = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "BillingClientStateListener::onBillingSetupFinished " + "billingResponseCode: " + getBillingResponse(billingResult.getResponseCode()));

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (billingRunnable != null) {
                        billingRunnable.run();
                    }

                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().run();
                    }
                } else {

                    if (billingRunnable != null) {
                        billingRunnable.onRequestError();
                    }

                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().onRequestError();
                    }
                }

                // Reset only after the queue is drained, so requests that arrive during setup are
                // queued rather than starting a new connection.
                billingClientConnecting = false;
            }
        });
    }

    /**
     * Text for log lines only; a code outside the listed ones, e.g. 99, gives UNKNOWN(99).
     */
    private String getBillingResponse(@BillingClient.BillingResponseCode int billingResponseCode)
    {
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:     return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:               return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:  return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:      return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:    return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK:                  return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:     return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.USER_CANCELED:       return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            default:                                                    return String.format("UNKNOWN(%d)", billingResponseCode);
        }
    }

    /**
     * Turns the acknowledge result into one message whose payload holds the product id and token
     * given to acknowledge.
     */
    private class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

        private final String sku;
        private final String token;

        /* package */ AcknowledgeListener(String sku, String token) {
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
        {
            Log.d(TAG, String.format("AcknowledgeListener::onAcknowledgePurchaseResponse " +
                    "responseCode: %s", getBillingResponse(billingResult.getResponseCode())));

            final String argsID = UUID.randomUUID().toString();
            eventArgs.put(argsID, new ConsumeEventArgs(sku, token));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_SUCCEEDED, argsID);
            } else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, argsID);
            }
        }
    }

    /**
     * Turns the consume result into one message; the payload's token comes from the callback, and
     * restored stays false.
     */
    private class ConsumeListener implements ConsumeResponseListener
    {
        private final String sku;

        /*package*/ ConsumeListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
        {
            Log.d(TAG, String.format("ConsumeListener::onConsumeResponse " +
                    "responseCode: %s sku: %s", getBillingResponse(billingResult.getResponseCode()), sku));

            final String argsID = UUID.randomUUID().toString();
            eventArgs.put(argsID, new ConsumeEventArgs(sku, purchaseToken));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_SUCCEEDED, argsID);
            } else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
            }
        }
    }

    /**
     * Counts expected responses: waitForResponses must run before any response arrives. Each OK
     * response stores its history records or Purchase objects in purchases, and
     * OnQueryPurchasesSucceeded is sent when the count reaches zero. The first non-OK response
     * sends OnQueryPurchasesFailed and zeroes the count.
     */
    private final class PurchaseHistoryResponseListener implements com.android.billingclient.api.PurchaseHistoryResponseListener
    {
        private int pendingResponses = 0;

        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list)
        {
            // Library callback path: only history records, no Purchase list.
            processPurchaseHistoryResponse(billingResult, list, null);
        }

        public void processPurchaseHistoryResponse(BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list, @Nullable List<Purchase> purchasesList)
        {
            Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse " + "responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            // A zero count means either nothing was requested or an earlier response already
            // failed; e.g. after INAPP fails, the SUBS response ends here.
            if (pendingResponses == 0) {
                Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse Received response when none required, ignoring");
                return;
            }

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
                pendingResponses = 0;
                return;
            }

            if (list != null) {

                for (PurchaseHistoryRecord purchaseHistoryRecord : list) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, purchaseHistoryRecord.getOriginalJson());
                    }

                    // Keyed by token, so the same purchase reported twice keeps a single entry,
                    // the later one winning.
                    purchases.put(purchaseHistoryRecord.getPurchaseToken(), new PurchaseSucceededEventArgs(purchaseHistoryRecord, true));
                }
            }

            if (purchasesList != null) {

                for (Purchase purchase : purchasesList) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, purchase.getOriginalJson());
                    }

                    purchases.put(purchase.getPurchaseToken(), new PurchaseSucceededEventArgs(purchase, true));
                }
            }

            // E.g. after waitForResponses(2), INAPP OK leaves 1 and sends nothing; SUBS OK leaves
            // 0 and sends the success message.
            pendingResponses--;

            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
            }
        }

        /*package*/ PurchaseHistoryResponseListener waitForResponse()
        {
            // Adds one expected response and returns this for chaining.
            pendingResponses++;
            return this;
        }

        /*package*/ PurchaseHistoryResponseListener waitForResponses(int numberOfResponses)
        {
            // Adds several expected responses at once; queryPurchases passes 2, one per product
            // type.
            pendingResponses += numberOfResponses;
            return this;
        }
    }

    /**
     * Same counting scheme as PurchaseHistoryResponseListener, but fills skus with ProductInfo and
     * reports inventory messages.
     */
    private final class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener
    {
        private int pendingResponses = 0;

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> list) {

            Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse " + "responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            // Reached by responses after a failure zeroed the count, so only one failure message
            // is sent per query.
            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received response when none required, ignoring");
                return;
            }

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
                pendingResponses = 0;
                return;
            }

            // Ids not valid for this type simply do not appear in the list; each returned entry
            // replaces any earlier one with the same id.
            for (SkuDetails skuDetails : list) {
                skus.put(skuDetails.getSku(), new ProductInfo(skuDetails));
            }

            pendingResponses--;

            // E.g. with two expected responses, the INAPP response takes the count to 1 and the
            // SUBS response to 0, which sends the success message.
            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_SUCCEEDED, "");
            }
        }

        /*package*/ SkuDetailsResponseListener waitForResponse()
        {
            pendingResponses++;
            return this;
        }

        /*package*/ SkuDetailsResponseListener waitForResponses(int numberOfResponses)
        {
            pendingResponses += numberOfResponses;
            return this;
        }
    }

    /**
     * Finds a purchase token for a product from INAPP history. A match with a non-empty token
     * hands off to consume; a match without one, no match, an empty list or a non-OK code each
     * send OnConsumeFailed with an empty token.
     */
    private class FetchTokenAndConsumePurchaseHistoryListener implements com.android.billingclient.api.PurchaseHistoryResponseListener

    {
        private final String sku;

        /*package*/ FetchTokenAndConsumePurchaseHistoryListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list)
        {
            Log.d(TAG,
                String.format(
                "FetchTokenAndConsumePurchaseHistoryListener::onPurchaseHistoryResponse " +
                "responseCode: %s sku: %s", getBillingResponse(billingResult.getResponseCode()), sku));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                list != null && !list.isEmpty())
            {
                for (PurchaseHistoryRecord purchaseHistoryRecord : list) {

                    // Only the first matching record is used, so history order decides which token
                    // is consumed.
                    if (purchaseHistoryRecord.getSku().equals(sku)) {

                        final String token = purchaseHistoryRecord.getPurchaseToken();
                        if (token != null && !token.isEmpty()) {
                            // consume takes the direct path now that the token is non-empty, so
                            // the lookup does not repeat.
                            consume(sku, token);
                            return;
                        } else {
                            final String argsID = UUID.randomUUID().toString();
                            eventArgs.put(argsID, new ConsumeEventArgs(sku));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
                            return;
                        }
                    }
                }

                final String argsID = UUID.randomUUID().toString();
                eventArgs.put(argsID, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
            } else {
                final String argsID = UUID.randomUUID().toString();
                eventArgs.put(argsID, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, argsID);
            }
        }
    }
}
