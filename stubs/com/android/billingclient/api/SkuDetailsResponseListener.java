/* Stand-in for Play Billing's SkuDetailsResponseListener (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
