// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String product, token, orderId;
    private final int state;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String product, int state, String accountId) {
        this.product = product;
        this.state = state;
        // Token and order id are random UUIDs made here rather than ones issued by Google Play.
        token = UUID.randomUUID().toString();
        // A pending purchase has no order yet.
        orderId = state == PurchaseState.PURCHASED ? "GPA." + UUID.randomUUID() : null;
        accountIdentifiers = accountId == null ? null : new AccountIdentifiers(accountId);
    }

    public List<String> getProducts() { return Collections.singletonList(product); }
    public int getPurchaseState() { return state; }
    public String getPurchaseToken() { return token; }
    public String getOrderId() { return orderId; }
    public AccountIdentifiers getAccountIdentifiers() { return accountIdentifiers; }
}
