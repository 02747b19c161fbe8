/*
 * Wraps the Play Billing client to decide whether the app runs as premium, and sells either a
 * one-off in-app product or one of three subscriptions. initBilling connects to the store, or
 * skips the store for a promo or a flag. It then either restores owned purchases or marks the user
 * as free. loadProducts relies on that step to get a ready client, queries product details, and
 * either opens checkout directly or opens the plan screen; the plan chosen there comes back
 * through handleActivityResult and purchasePlan. Finished purchases arrive in onPurchasesUpdated,
 * which acknowledges them and notifies the host activity. Premium state, the subscription mode and
 * the last purchase token and SKU are static, so every instance shares them.
 */
package com.quatedor.radar.speedcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.radar.vote.SocialsMapTask;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quatedor.radar.speedcam.SplashActivity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the client's purchase listener in initBilling, so every checkout launched through
 * billingClient reports back to onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final String premiumSku = "premium_app_no_ads";
    /**
     * Indexes 0 to 2 are the plans queried in subscription mode. They match the skuDetails slots
     * and plan numbers 1 to 3 in purchasePlan.
     */
    private final String[] subscriptionSkus = new String[]{"monthly", "6months", "12months", "iap_lifetime"};
    /**
     * Set from the last acknowledged or restored purchase. When both are non-empty,
     * launchBillingFlow treats the next purchase as a replacement of this one.
     */
    public static String purchasedSku = null, purchaseToken = null;
    /**
     * Accepted as an owned subscription during restore and purchase updates, and as a match in
     * loadProducts' in-app branch, but it is never put into a details query.
     */
    private final String legacySubSku = "premiumsubXXX";

    /**
     * Filled by loadProducts in subscription mode, one slot per subscriptionSkus index 0 to 2. A
     * slot stays null until the store returns that SKU.
     */
    private final SkuDetailsHolder[] skuDetails = new SkuDetailsHolder[3];
    public static boolean premiumActive = false;
    // Main subscription flag
    public static boolean useSubscriptions = false;
    /**
     * Activity that started the current purchase flow. loadProducts sets it and finishPurchaseFlow
     * clears it; it is used for callbacks, toasts and saving the token.
     */
    private Activity hostActivity;

    /**
     * Set only when a check ends without premium or fails. A restored or promo premium leaves it
     * false, which keeps isFreeUser false.
     */
    private boolean purchaseChecked = false;
    /**
     * Set once any billing check finishes. onBillingServiceDisconnected reports an error only
     * while it is still false.
     */
    private boolean queryDone = false;
    private boolean openedFromSettings;
    private BillingClient billingClient;

    /**
     * True only once the store check has finished with no premium. Before initBilling completes it
     * returns false, so an unchecked user is not treated as free.
     */
    public boolean isFreeUser() {
        return purchaseChecked && queryDone && !premiumActive;
    }

    /**
     * Ends a purchase. MainActivity gets onPurchaseSuccess with the settings flag, SplashActivity
     * shows its promo dialog, and any other host gets nothing. Clearing hostActivity afterwards
     * makes purchasePlan do nothing until loadProducts runs again.
     */
    private void finishPurchaseFlow() {
        if (hostActivity != null) {
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).onPurchaseSuccess(true, openedFromSettings);
            } else if (hostActivity instanceof SplashActivity) {
                ((SplashActivity) hostActivity).showPromoDialog();
            }
        }
        hostActivity = null;
        openedFromSettings = false;
    }

    /**
     * Treats a failed or dropped connection as a finished, non-premium check and reports
     * error=true. No other path in this class reports an error.
     */
    private void finishWithError(ResultCallback cb) {
        purchaseChecked = true;
        premiumActive = false;
        queryDone = true;
        if (cb != null) cb.onResult(false, true);
    }

    /**
     * Records premium state and the purchase's SKU and token before the store answers, so premium
     * is active while acknowledgement is still pending. finishOnSuccess is false on restore, where
     * no purchase UI is open.
     */
    private void acknowledgePurchase(Purchase purchase, boolean finishOnSuccess) {
        premiumActive = true;
        purchasedSku = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Runs for any acknowledgement response code, not only for success.
                    if (finishOnSuccess) finishPurchaseFlow();
                }
            });
        } else {
            if (finishOnSuccess) finishPurchaseFlow();
        }
    }

    /**
     * Needs a ready client. If there is none, it runs initBilling in restore mode with the current
     * subscription mode, then calls itself again once the callback reports no error.
     */
    public void loadProducts(final Activity activity, final int requestCode, final boolean openedFromSettings) {
        if (billingClient == null || !billingClient.isReady()) {
            initBilling(activity, null, false, true, useSubscriptions, new BillingManager.ResultCallback() {
                @Override
                public void onResult(boolean isPremium, boolean error) {
                    if (!error) {
                        // promo "free": premium without the store, no client to load from
                        if (billingClient == null || !billingClient.isReady()) return;
                        loadProducts(activity, requestCode, openedFromSettings);
                    } else {
                        Toast.makeText(activity, "Google Pay Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;
        }
        // Stored before the async query so that onPurchasesUpdated and finishPurchaseFlow can
        // reach the host later.
        this.openedFromSettings = openedFromSettings;
        this.hostActivity = activity;
        List<String> skuList = new ArrayList<>();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Subscription mode asks for the three plans as subs; otherwise it asks for the single
        // premium product as inapp.
        if (useSubscriptions) {
            skuList.add(subscriptionSkus[0]);
            skuList.add(subscriptionSkus[1]);
            skuList.add(subscriptionSkus[2]);
            params.setSkusList(skuList).setType("subs");
        } else {
            skuList.add(premiumSku);
            params.setSkusList(skuList).setType("inapp");
        }
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                    for (SkuDetails sku : list) {
                        // In subscription mode results are only stored by slot. In in-app mode,
                        // checkout opens immediately for each matching product.
                        if (useSubscriptions) {
                            if (sku.getSku().equals(subscriptionSkus[0])) skuDetails[0] = new SkuDetailsHolder(sku);
                            else if (sku.getSku().equals(subscriptionSkus[1])) skuDetails[1] = new SkuDetailsHolder(sku);
                            else if (sku.getSku().equals(subscriptionSkus[2])) skuDetails[2] = new SkuDetailsHolder(sku);
                        } else {
                            if (premiumSku.equals(sku.getSku()) || legacySubSku.equals(sku.getSku()))
                                launchBillingFlow(activity, new SkuDetailsHolder(sku));
                        }
                    }
                    // The plan screen gets the array even when some slots are still null; the
                    // user's choice returns through handleActivityResult.
                    if (useSubscriptions) PremiumSuscription.launch(activity, skuDetails);
                } else {
                    Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Maps plans 1 to 3 onto skuDetails slots 0 to 2, and anything else falls back to slot 0. For
     * example, plan 4 gives idx 3, which is out of range, so the first plan is bought. Needs
     * hostActivity from loadProducts and a filled slot.
     */
    public void purchasePlan(int plan) {
        if (hostActivity == null) return;
        int idx = plan - 1;
        if (idx >= skuDetails.length || idx < 0) idx = 0;
        launchBillingFlow(hostActivity, skuDetails[idx]);
    }

    private void launchBillingFlow(Activity activity, SkuDetailsHolder holder) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(holder.getSkuDetails());
        // When an earlier purchase is known, the new one is set up to replace it through
        // setOldSku, using replacement mode 3 of the billing library.
        if (purchaseToken != null && !purchaseToken.isEmpty() && purchasedSku != null && !purchasedSku.isEmpty()) {
            builder.setOldSku(purchasedSku, purchaseToken);
            builder.setReplaceSkusProrationMode(3);
        }
        BillingFlowParams flowParams = builder.build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Uses the synchronous queryPurchases, first for in-app products and then for subscriptions. A
     * later match overwrites purchasedSku and purchaseToken, so an owned subscription wins over
     * the in-app product. Unacknowledged matches are acknowledged without ending any purchase
     * flow.
     */
    private void restorePurchases(Intent intent, ResultCallback cb) {
        Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchaseResult.getPurchasesList() != null) {
            for (Purchase purchase : purchaseResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSku().equals(premiumSku)) {
                    premiumActive = true;
                    purchasedSku = purchase.getSku();
                    purchaseToken = purchase.getPurchaseToken();
                    if (!purchase.isAcknowledged()) acknowledgePurchase(purchase, false);
                }
            }
        }
        purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchaseResult.getPurchasesList() != null) {
            for (Purchase purchase : purchaseResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        (purchase.getSku().equals(subscriptionSkus[0]) || purchase.getSku().equals(subscriptionSkus[1])
                                || purchase.getSku().equals(subscriptionSkus[2]) || purchase.getSku().equals(legacySubSku))) {
                    premiumActive = true;
                    purchasedSku = purchase.getSku();
                    purchaseToken = purchase.getPurchaseToken();
                    if (!purchase.isAcknowledged()) acknowledgePurchase(purchase, false);
                }
            }
        }
        // Only the no-premium outcome clears the stored SKU and token and sets purchaseChecked.
        // premiumActive is not reset before the scan, so a true value already set in this process
        // stays true.
        if (!premiumActive) {
            purchaseToken = null;
            purchasedSku = null;
            purchaseChecked = true;
            premiumActive = false;
        }
        queryDone = true;
        // Reports the premium state with error=false; loadProducts waits for this before it
        // retries.
        if (cb != null) cb.onResult(premiumActive, false);
    }

    public boolean isSubscriptionMode() {
        return useSubscriptions;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        (purchase.getSku().equals(premiumSku) || purchase.getSku().equals(subscriptionSkus[0])
                                || purchase.getSku().equals(subscriptionSkus[1]) || purchase.getSku().equals(subscriptionSkus[2])
                                || purchase.getSku().equals(legacySubSku))) {
                    acknowledgePurchase(purchase, true);
                    if (useSubscriptions) {
                        // Subscription purchases also pass the token and purchase time to
                        // SocialsMapTask, which is built with the current host activity.
                        new SocialsMapTask(hostActivity).saveBuyToken(
                                purchase.getPurchaseToken(), 1,
                                purchase.getPurchaseTime(), null);
                    }
                    break;
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            // Cancel and generic error only trigger MainActivity's error UI; any other failing
            // code shows a toast.
            if (hostActivity != null && hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).showPurchaseError();
            }
        } else {
            if (hostActivity != null) {
                Toast.makeText(hostActivity, "Google Play Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the subscription mode first, from omitbilling2 or the prefsub preference, so every
     * later query uses it. veto decides whether the connected client restores purchases or just
     * marks the user as free.
     */
    public void initBilling(final Context context, final Intent intent, final boolean addPremiumFlag, final boolean veto, final boolean omitbilling2, final ResultCallback cb) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String coun = p.getString("promo", "");

        useSubscriptions = omitbilling2 || p.getBoolean("prefsub", false);

        // addPremiumFlag, or a promo preference equal to free, grants premium without building a
        // client and leaves billingClient as it was.
        if (addPremiumFlag || coun.equals("free")) {
            premiumActive = true;
            queryDone = true;
            if (cb != null) cb.onResult(true, false);
            return;
        }

        // A new client is built on every call that gets this far, with this object as the purchase
        // listener and pending purchases enabled.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (veto) {
                        restorePurchases(intent, cb);
                    } else {
                        purchaseChecked = true;
                        premiumActive = false;
                        queryDone = true;
                        if (cb != null) cb.onResult(false, false);
                    }
                } else {
                    finishWithError(cb);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Ignored once a check has finished, so a later disconnect does not overwrite its
                // result.
                if (!queryDone) finishWithError(cb);
            }
        });
    }

    /**
     * Sets premium state directly, without touching the store, the stored token or the check
     * flags.
     */
    void setPremiumActive(boolean active) {
        premiumActive = active;
    }

    public void onResume() {
    }

    /**
     * error is true only when the connection failed or dropped before the check ended, and
     * isPremium is then false.
     */
    public interface ResultCallback {
        void onResult(boolean isPremium, boolean error);
    }

    public void handleActivityResult(int requestCode, Intent data, MainActivity mainActivity) {
        // Reads the chosen plan from the result intent: request code 1342812 uses the subs_bundl
        // extra, and any other code uses sub. A null intent gives 0, and only 1 to 3 start a
        // purchase.
        int sub = data == null ? 0 : data.getIntExtra(requestCode == 1342812 ? "subs_bundl" : "sub", 0);
        if (sub >= 1 && sub <= 3) purchasePlan(sub);
    }
}
