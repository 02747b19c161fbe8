/* Stand-in for Play Billing's Purchase (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku, purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always PURCHASED in this stub, whereas Play Billing gives PENDING for a purchase not yet
     * paid.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** Null when the client is not connected */
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
