/* Stand-in for Play Billing's BillingClientStateListener (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
