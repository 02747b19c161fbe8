/*
 * Wraps a billing SkuDetails and exposes its formatted price string and its price in micro-units.
 * The raw object is reachable only within the package.
 */
package com.quatedor.radar.speedcam;

import com.android.billingclient.api.SkuDetails;

public class SkuDetailsHolder {
    private final SkuDetails skuDetails;

    SkuDetailsHolder(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String formattedPrice() {
        return skuDetails.getPrice();
    }

    public long priceAmount() {
        return skuDetails.getPriceAmountMicros();
    }
}
