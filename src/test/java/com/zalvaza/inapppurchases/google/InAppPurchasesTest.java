/*
 * Checks InAppPurchases against the PlayStore console. setUp publishes one in-app product and two
 * subscriptions, starts MainActivity, and initializes the shared instance with a proxy that
 * records each callback as text in calls. Results come through the main looper, so every request
 * is followed by idle before calls or state are read. tearDown destroys the instance after each
 * test. bought runs the paid path and then clears calls, so a test can start from an owned
 * purchase and its token.
 */
package com.zalvaza.inapppurchases.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.lannozo.MainActivity;
import com.zalvaza.UnityScriptProxy;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.inapppurchases.google.data.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {

    private final List<String> calls = new ArrayList<>();
    private InAppPurchases inAppPurchases;

    @Before
    public void setUp() {
        PlayStore.reset();
        PlayStore.publish(new ProductDetails("coins", ProductType.INAPP));
        PlayStore.publish(new ProductDetails("vip", ProductType.SUBS, "vip-monthly", "vip-yearly"));
        PlayStore.publish(new ProductDetails("vip-gold", ProductType.SUBS, "gold-monthly"));
        Robolectric.buildActivity(MainActivity.class).setup();
        inAppPurchases = initialized();
    }

    @After
    public void tearDown() {
        inAppPurchases.destroy();
    }

    private InAppPurchases initialized() {
        InAppPurchases instance = InAppPurchases.getInstance();
        instance.setUnityProxyListener(UnityScriptProxy.of(UnityProxyListener.class, calls::add));
        instance.initialize();
        idle();
        return instance;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void inventoryQueried() {
        inAppPurchases.queryInventory(new String[] {"coins"}, new String[] {"vip", "vip-gold"});
        idle();
    }

    /** Buys a product that the user pays for; gives its purchase token. */
    private String bought(String productId) {
        inventoryQueried();
        // payNextPurchase readies the purchase below to be paid; without it a purchase comes back
        // USER_CANCELED, as the unpaid test shows.
        PlayStore.payNextPurchase();
        inAppPurchases.purchase(productId);
        idle();
        calls.clear();
        // The token is read from the stored purchase, so a test can consume, acknowledge or
        // replace exactly this one.
        return inAppPurchases.getPurchases().stream().filter(purchase -> purchase.productId.equals(productId))
                .findFirst().get().purchaseToken;
    }

    @Test
    public void initializeSucceedsWithTheStoreCountry() {
        assertEquals(List.of("InitializeSucceeded"), calls);
        assertEquals("US", inAppPurchases.getStoreCountryCode());
    }

    @Test
    public void setupFailureReachesEveryRequestQueuedWhileConnecting() {
        // The instance from setUp is destroyed and the service made unavailable before a new
        // initialize, so the connection attempt itself fails.
        inAppPurchases.destroy();
        calls.clear();
        PlayStore.setServiceAvailable(false);
        inAppPurchases = InAppPurchases.getInstance();
        inAppPurchases.setUnityProxyListener(UnityScriptProxy.of(UnityProxyListener.class, calls::add));

        inAppPurchases.initialize();
        inAppPurchases.queryInventory(new String[] {"coins"}, new String[0]);
        // Both queries are made while the connection is still being set up. QueryPurchasesStarted
        // is recorded at once, and after idle each request gets the setup's failure, in the order
        // they were made.
        inAppPurchases.queryPurchases();
        idle();

        assertEquals(List.of("QueryPurchasesStarted", "InitializeFailed(SERVICE_UNAVAILABLE)",
                "QueryInventoryFailed(SERVICE_UNAVAILABLE)", "QueryPurchasesFailed(SERVICE_UNAVAILABLE)"), calls);
    }

    @Test
    public void inventoryOfBothTypesSucceedsOnceAfterBothAnswers() {
        calls.clear();
        // unknown has no published product, yet the query still succeeds and the inventory simply
        // lacks it; QueryInventorySucceeded comes only once for both product types.
        inAppPurchases.queryInventory(new String[] {"coins"}, new String[] {"vip", "unknown"});
        idle();

        assertEquals(List.of("QueryInventorySucceeded"), calls);
        assertEquals(List.of("coins", "vip"), inAppPurchases.getInventory().stream()
                .map(product -> product.productId).sorted().collect(Collectors.toList()));
    }

    @Test
    public void inventoryFailureIsReportedOnce() {
        calls.clear();
        // With the network down, only one QueryInventoryFailed is recorded and nothing reaches the
        // inventory.
        PlayStore.setNetworkAvailable(false);
        inAppPurchases.queryInventory(new String[] {"coins"}, new String[] {"vip"});
        idle();

        assertEquals(List.of("QueryInventoryFailed(NETWORK_ERROR)"), calls);
        assertTrue(inAppPurchases.getInventory().isEmpty());
    }

    @Test
    public void restoreStoresOwnedPurchasesAsRestored() {
        String token = bought("coins");
        // After a fresh initialize, queryPurchases is expected to find the earlier purchase by its
        // token and flag it as restored.
        inAppPurchases.destroy();
        inAppPurchases = initialized();
        calls.clear();

        inAppPurchases.queryPurchases();
        idle();

        assertEquals(List.of("QueryPurchasesStarted", "QueryPurchasesSucceeded"), calls);
        Purchase restored = inAppPurchases.getPurchases().get(0);
        assertEquals(token, restored.purchaseToken);
        assertTrue(restored.restored);
    }

    @Test
    public void restoreFailureIsReportedOnce() {
        calls.clear();
        PlayStore.setNetworkAvailable(false);
        inAppPurchases.queryPurchases();
        idle();

        assertEquals(List.of("QueryPurchasesStarted", "QueryPurchasesFailed(NETWORK_ERROR)"), calls);
    }

    @Test
    public void paidPurchaseIsStoredAndReported() {
        inventoryQueried();
        calls.clear();
        PlayStore.payNextPurchase();

        inAppPurchases.purchase("coins");
        // purchase returns before the answer arrives, and the operation counts as in progress
        // until idle delivers that answer.
        assertTrue(inAppPurchases.isOperationInProgress());
        idle();

        assertFalse(inAppPurchases.isOperationInProgress());
        assertEquals(List.of("PurchaseUpdated(coins OK state 1)"), calls);
        assertEquals("coins", inAppPurchases.getPurchases().get(0).productId);
    }

    @Test
    public void unpaidAndUnknownPurchasesAreReportedAsFailed() {
        inventoryQueried();
        calls.clear();

        inAppPurchases.purchase("coins");
        idle();
        // gems was never published, so it is answered ITEM_UNAVAILABLE; both failures carry state
        // -1 and store nothing.
        inAppPurchases.purchase("gems");
        idle();

        assertEquals(List.of("PurchaseUpdated(coins USER_CANCELED state -1)",
                "PurchaseUpdated(gems ITEM_UNAVAILABLE state -1)"), calls);
        assertTrue(inAppPurchases.getPurchases().isEmpty());
    }

    @Test
    public void subscriptionTakesTheFirstOfferAndAnUpdateReplacesIt() {
        String vipToken = bought("vip");

        PlayStore.payNextPurchase();
        // The three-argument form names the new product, the old product and the old purchase's
        // token; after a restart only vip-gold is owned.
        inAppPurchases.purchase("vip-gold", "vip", vipToken);
        idle();
        inAppPurchases.destroy();
        inAppPurchases = initialized();
        inAppPurchases.queryPurchases();
        idle();

        assertEquals(List.of("vip-gold"), inAppPurchases.getPurchases().stream()
                .map(purchase -> purchase.productId).collect(Collectors.toList()));
    }

    @Test
    public void consumeWithATokenOnlyOnce() {
        String token = bought("coins");

        inAppPurchases.consume("coins", token);
        idle();
        // A second consume with the same token finds nothing owned and fails with ITEM_NOT_OWNED.
        inAppPurchases.consume("coins", token);
        idle();

        assertEquals(List.of("ConsumeSucceeded(coins, " + token + ")", "ConsumeFailed(coins, ITEM_NOT_OWNED)"), calls);
    }

    @Test
    public void consumeWithoutATokenFindsTheOwnedPurchase() {
        String token = bought("coins");

        inAppPurchases.consume("coins", null);
        idle();
        // A null token makes consume look the purchase up by product id. An empty token, once that
        // purchase is consumed, ends with the lookup's no-purchases message.
        inAppPurchases.consume("coins", "");
        idle();

        assertEquals(List.of("ConsumeSucceeded(coins, " + token + ")",
                "ConsumeFailed(coins, No purchases found for given productId)"), calls);
    }

    @Test
    public void acknowledgeNeedsAToken() {
        String token = bought("coins");

        inAppPurchases.acknowledge("coins", token);
        idle();
        // An empty token is refused at once with Token is empty, so no idle is needed before the
        // assertion.
        inAppPurchases.acknowledge("coins", "");

        assertEquals(List.of("AcknowledgeSucceeded(coins, " + token + ")", "AcknowledgeFailed(coins, Token is empty)"), calls);
    }
}
