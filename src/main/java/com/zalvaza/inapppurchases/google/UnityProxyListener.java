/*
 * Callbacks the in-app purchase code sends to Unity, one success and one failure for each
 * operation, plus purchase updates. Failures carry a message string, which the tests show holding
 * a billing response name such as NETWORK_ERROR.
 */
package com.zalvaza.inapppurchases.google;

import com.zalvaza.inapppurchases.google.data.Purchase;

/**
 * Callbacks to the Unity scripts, which implement this interface with an AndroidJavaProxy.
 */
public interface UnityProxyListener {

    void InitializeSucceeded();

    void InitializeFailed(String message);

    void QueryInventorySucceeded();

    void QueryInventoryFailed(String message);

    void QueryPurchasesStarted();

    void QueryPurchasesSucceeded();

    void QueryPurchasesFailed(String message);

    void PurchaseUpdated(Purchase purchase);

    void ConsumeSucceeded(String productId, String purchaseToken);

    void ConsumeFailed(String productId, String message);

    void AcknowledgeSucceeded(String productId, String purchaseToken);

    void AcknowledgeFailed(String productId, String message);
}
