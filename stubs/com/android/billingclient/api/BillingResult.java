// Stand-in for the Play Billing client (com.android.billingclient:billing 8.x): see BillingClient.
package com.android.billingclient.api;

/**
 * Carries no debug message, unlike the library's BillingResult.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
