// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

/**
 * Keeps only the id and one one-time offer; product type, title and subscription offers are
 * absent, unlike the library.
 */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.offer = offer;
    }

    public String getProductId() { return productId; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice, currency, offerToken;
        private final long micros;

        OneTimePurchaseOfferDetails(String formattedPrice, long micros, String currency, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.micros = micros;
            this.currency = currency;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
        public String getOfferToken() { return offerToken; }
    }
}
