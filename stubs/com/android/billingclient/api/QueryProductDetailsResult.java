// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/**
 * Lists no unfetched products, unlike the library's result.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;

    QueryProductDetailsResult(List<ProductDetails> productDetails) { this.productDetails = productDetails; }

    public List<ProductDetails> getProductDetailsList() { return productDetails; }
}
