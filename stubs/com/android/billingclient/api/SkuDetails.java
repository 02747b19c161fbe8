/* Stand-in for Play Billing's SkuDetails (Billing 3.x API, README): the billing service can't be had here. */
package com.android.billingclient.api;

import java.text.NumberFormat;

public class SkuDetails {
    private final String sku;
    private final long priceMicros;

    SkuDetails(String sku, long priceMicros) {
        this.sku = sku;
        this.priceMicros = priceMicros;
    }

    public String getSku() {
        return sku;
    }

    /** The price in the device's currency format, as the store shows it */
    public String getPrice() {
        return NumberFormat.getCurrencyInstance().format(priceMicros / 1_000_000.0);
    }

    public long getPriceAmountMicros() {
        return priceMicros;
    }
}
