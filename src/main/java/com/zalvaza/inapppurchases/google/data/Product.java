/*
 * Pairs a product's details with its id, which is read from the details once, when the product is
 * built.
 */
package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.ProductDetails;

/**
 * Container class for product data.
 */
public final class Product {
    public String productId;

    public ProductDetails productDetails;

    public Product(ProductDetails productDetails)
    {
        this.productId = productDetails.getProductId();
        this.productDetails = productDetails;
    }
}
