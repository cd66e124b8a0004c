// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> list) { products = list; return this; }
        /**
         * Accepts a null, empty or mixed-type list, which the library rejects; a null list makes
         * queryProductDetailsAsync throw.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String productId, productType;

        private Product(String id, String type) { productId = id; productType = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String productId, productType;

            public Builder setProductId(String id) { productId = id; return this; }
            public Builder setProductType(String type) { productType = type; return this; }
            public Product build() { return new Product(productId, productType); }
        }
    }
}
