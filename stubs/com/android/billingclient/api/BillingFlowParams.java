// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;
    final String obfuscatedAccountId;

    private BillingFlowParams(Builder b) {
        productDetailsParams = b.productDetailsParams;
        obfuscatedAccountId = b.obfuscatedAccountId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParams;
        private String obfuscatedAccountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { productDetailsParams = list; return this; }
        public Builder setObfuscatedAccountId(String id) { obfuscatedAccountId = id; return this; }
        /**
         * Accepts a missing or empty product list, which the library rejects.
         */
        public BillingFlowParams build() { return new BillingFlowParams(this); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails d) { productDetails = d; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails d) { productDetails = d; return this; }
            /**
             * Drops the token, which the library keeps for the flow.
             */
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
