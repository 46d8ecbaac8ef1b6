package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.zalvaza.inapppurchases.google.InAppPurchases;

/**
 * Container class for purchase data.
 */
public final class Purchase {
    /**
     * Set to -1 whenever the billing result is an error; otherwise it holds the billing library
     * purchase state, or PURCHASED for history records.
     */
    public int state;

    public int billingResponseCode;

    public String billingResponse;

    public String orderId;

    public String productId;

    public String purchaseToken;

    public long purchaseTime;

    public String originalJson;

    public String signature;

    public String debugMessage;

    public int quantity;

    /**
     * Never assigned by any constructor here, so it stays null unless set from outside.
     */
    public String oldPurchaseToken;

    public boolean restored;

    /**
     * Base constructor filling the billing response fields.
     *
     * @param billingResult The billing result to take the response code and debug message from.
     */
    private Purchase(BillingResult billingResult)
    {
        // Every constructor except the string-code one goes through here, so response code, name
        // and debug message always come from the same result.
        this.billingResponseCode = billingResult.getResponseCode();
        this.billingResponse = InAppPurchases.getBillingResponse(this.billingResponseCode);
        this.debugMessage = billingResult.getDebugMessage();
    }

    /**
     * Building a purchase object from successful purchase history query.
     *
     * @param billingResult    The result of the purchase history query.
     * @param record           The purchase history record.
     * @param purchaseRestored True if this purchase is triggered by a purchase restoration.
     */

    public Purchase(BillingResult billingResult, PurchaseHistoryRecord record, boolean purchaseRestored)
    {
        this(billingResult);
        // History records carry no purchase state, so PURCHASED is written regardless of the
        // response code; orderId also stays null on this path.
        this.state = com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
        // Only the first product is kept; a record listing several products loses the rest, and an
        // empty list throws.
        this.productId = record.getProducts().get(0);
        this.purchaseToken = record.getPurchaseToken();
        this.purchaseTime = record.getPurchaseTime();
        this.originalJson = record.getOriginalJson();
        this.signature = record.getSignature();
        this.quantity = record.getQuantity();
        this.restored = purchaseRestored;
    }

    /**
     * Building a purchase object from successful purchase history query.
     *
     * @param billingResult The result of the purchase history query.
     * @param record        The purchase history record.
     */
    public Purchase(BillingResult billingResult, PurchaseHistoryRecord record)
    {
        this(billingResult, record, false);
    }

    /**
     * Building a purchase object from a billing library purchase.
     *
     * @param billingResult    The result of the purchase operation.
     * @param purchase         The billing library purchase.
     * @param purchaseRestored True if this purchase is triggered by a purchase restoration.
     */
    public Purchase(BillingResult billingResult, com.android.billingclient.api.Purchase purchase, boolean purchaseRestored)
    {
        this(billingResult);
        // Any other response code marks the purchase as failed with -1 even though the product and
        // token fields below are still copied.
        if (billingResult.getResponseCode() == BillingResponseCode.OK || billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            this.state = purchase.getPurchaseState();
        } else {
            this.state = -1;
        }

        // Only the first product id is kept; an empty product list throws here.
        this.productId = purchase.getProducts().get(0);
        this.purchaseToken = purchase.getPurchaseToken();
        this.purchaseTime = purchase.getPurchaseTime();
        this.originalJson = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.orderId = purchase.getOrderId();
        this.quantity = purchase.getQuantity();
        this.restored = purchaseRestored;
    }

    /**
     * Building a purchase object from a billing library purchase.
     *
     * @param billingResult The result of the purchase operation.
     * @param purchase      The billing library purchase.
     */
    public Purchase(BillingResult billingResult, com.android.billingclient.api.Purchase purchase)
    {
        this(billingResult, purchase, false);
    }

    /**
     * Error/empty purchase object constructor.
     *
     * @param billingResult      Billing result.
     * @param requestedProductId Product id to file with the purchase object.
     */
    public Purchase(BillingResult billingResult, String requestedProductId)
    {
        this(billingResult);
        // No token, time or quantity is set, so those stay null or zero for error objects.
        this.state = -1;
        this.productId = requestedProductId;
    }

    /**
     * Error/empty purchase object constructor.
     *
     * @param requestedProductId Product id to file with the purchase object.
     * @param billingResultCode  Billing response code.
     * @param debugMessage       Subsequent debug message, if any.
     */
    public Purchase(String requestedProductId, int billingResultCode, String debugMessage)
    {
        // Used where no BillingResult exists, so the code and message are taken as given instead
        // of through the base constructor.
        this.billingResponseCode = billingResultCode;
        this.billingResponse = InAppPurchases.getBillingResponse(billingResultCode);
        this.debugMessage = debugMessage;
        this.state = -1;
        this.productId = requestedProductId;
    }
}
