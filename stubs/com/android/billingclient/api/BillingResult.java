/* Stand-in for Play Billing's BillingResult (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
