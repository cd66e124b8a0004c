// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x). The served library
// only binds Google Play's billing service, which no machine here has, so the service is not
// rebuilt: only the members Compras calls. It connects; it knows only the products that a test's
// own call gives it; it answers unpaid: nothing is owned and a purchase flow ends cancelled by the
// user, unless a test's own call sets what the next flow returns or what is owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    // What the store knows and what the user owns: only a test's own calls change them.
    private static final Map<String, ProductDetails> products = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextFlowCode = BillingResponseCode.USER_CANCELED, nextFlowState;

    /** Makes a one-time product known to the store, for a test. */
    public static void addProductForTest(String id, String formattedPrice, long micros, String currency, String offerToken) {
        products.put(id, new ProductDetails(id, new ProductDetails.OneTimePurchaseOfferDetails(
                formattedPrice, micros, currency, offerToken)));
    }

    /** Records a purchase the user already owns, for a test. */
    public static void addOwnedPurchaseForTest(String productId, String accountId) {
        owned.add(new Purchase(productId, Purchase.PurchaseState.PURCHASED, accountId));
    }

    /** Sets how the next purchase flow ends (OK with a purchase state, or a response code), for a test. */
    public static void setNextFlowResultForTest(int responseCode, int purchaseState) {
        nextFlowCode = responseCode;
        nextFlowState = purchaseState;
    }

    /** Back to an empty store, nothing owned, flows cancelled. */
    public static void resetForTest() {
        products.clear();
        owned.clear();
        setNextFlowResultForTest(BillingResponseCode.USER_CANCELED, 0);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Builds without a listener, where the library's build() throws.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    /**
     * Reports OK on the calling thread before returning, and never reports a disconnect, where the
     * Play Billing library binds the Play service and answers asynchronously.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = products.get(p.productId);
            if (d != null && ProductType.INAPP.equals(p.productType)) found.add(d);
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    /**
     * Calls the listener before returning, while the library returns first and reports the
     * purchase only after the user leaves the Play purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = nextFlowCode, state = nextFlowState;
        setNextFlowResultForTest(BillingResponseCode.USER_CANCELED, 0);
        List<Purchase> bought = null;
        if (code == BillingResponseCode.OK) {
            Purchase p = new Purchase(params.productDetailsParams.get(0).productDetails.getProductId(),
                    state, params.obfuscatedAccountId);
            owned.add(p);
            bought = Collections.singletonList(p);
        }
        listener.onPurchasesUpdated(new BillingResult(code), bought);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }
}
