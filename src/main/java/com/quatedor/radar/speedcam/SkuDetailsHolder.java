package com.quatedor.radar.speedcam;

import com.android.billingclient.api.SkuDetails;

/**
 * Holds one SkuDetails reference, fixed at construction.
 */
class SkuDetailsHolder {
    private final SkuDetails skuDetails;

    SkuDetailsHolder(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
