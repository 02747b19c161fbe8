/*
 * Stand-in for Play Billing's BillingClient (Billing 3.x API, README): the Play billing service
 * can't be had here. It connects, answers product details from a small catalogue of the app's
 * SKUs, and holds no purchase, so every purchase flow ends with USER_CANCELED. Only a test may put
 * a purchase in the store (setPurchaseForTest) or drop the connection (disconnectForTest); the app
 * calls neither. Answers come on the main looper, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, ERROR = 6, ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp", SUBS = "subs";
    }

    // The products on sale: SKU, type, price in micros
    private static final Object[][] CATALOGUE = {
            {"premium_app_no_ads", SkuType.INAPP, 4_990_000L},
            {"monthly", SkuType.SUBS, 2_990_000L},
            {"6months", SkuType.SUBS, 14_990_000L},
            {"12months", SkuType.SUBS, 24_990_000L}};

    // The purchase the store holds for this user (none unless a test sets one), and its type
    private static Purchase owned;
    private static String ownedType;
    private static BillingClient connected;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        main.post(() -> {
            ready = true;
            connected = this;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (Object[] product : CATALOGUE) {
            if (product[1].equals(params.type) && params.skus.contains(product[0])) {
                found.add(new SkuDetails((String) product[0], (Long) product[2]));
            }
        }
        boolean ok = ready;
        main.post(() -> responseListener.onSkuDetailsResponse(
                new BillingResult(ok ? BillingResponseCode.OK : BillingResponseCode.ERROR), ok ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
        // Nothing can be paid here: the flow ends without a purchase, unless the store already
        // holds one of this SKU
        Purchase held = owned != null && owned.getSku().equals(params.skuDetails.getSku()) ? owned : null;
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(held != null
                        ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED),
                held != null ? Collections.singletonList(held) : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        return new Purchase.PurchasesResult(owned != null && skuType.equals(ownedType)
                ? Collections.singletonList(owned) : new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean known = ready && owned != null && owned.getPurchaseToken().equals(params.purchaseToken);
        if (known) {
            owned.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(known ? BillingResponseCode.OK : BillingResponseCode.ERROR)));
    }

    /** Test hook, never called by the app: the store holds an unacknowledged purchase of sku (null: none). */
    public static Purchase setPurchaseForTest(String skuType, String sku) {
        ownedType = skuType;
        owned = sku == null ? null : new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis());
        return owned;
    }

    /** Test hook, never called by the app: the connected client loses the billing service. */
    public static void disconnectForTest() {
        if (connected != null) {
            connected.ready = false;
            connected.stateListener.onBillingServiceDisconnected();
            connected = null;
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
