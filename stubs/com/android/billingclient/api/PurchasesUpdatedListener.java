/* Stand-in for Play Billing's PurchasesUpdatedListener (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
