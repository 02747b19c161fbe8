/*
 * Exercises BillingManager's static premium state and the two plan pickers, using BillingClient's
 * test hooks to set which purchase the store holds. Every test starts with no purchase and cleared
 * static fields. MainActivity is then started with a stored country and "prefsub" choosing between
 * the subscription picker and the in-app purchase. Picker results go back through receiveResult,
 * and the outcome is read from the latest SweetAlertDialog type, the started activities and
 * BillingManager's static fields. The main looper is idled after each step, since billing answers
 * and dialogs arrive on it.
 */
package com.quatedor.radar.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.quatedor.radar.speedcam.mapbox.R;
import com.quatedor.radar.speedcam.subscription.SubscriptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Premium: BillingManager and the plan pickers against the billing stand-in. */
@RunWith(AppTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * premiumActive, purchasedSku and purchaseToken are static and outlive a test, so they are
     * cleared here together with the held purchase.
     */
    @Before
    public void unpaid() {
        BillingClient.setPurchaseForTest(null, null);
        BillingManager.premiumActive = false;
        BillingManager.purchasedSku = BillingManager.purchaseToken = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True opens the PremiumSuscription picker and false goes straight to the in-app purchase. The
     * stored country skips the first-run list. Idling lets the billing connection started at
     * launch settle before any assertion.
     */
    private MainActivity start(boolean subscriptions) {
        // a country is chosen, so no first-run country list opens
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsub", subscriptions)
                .putString("country", "3").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    // The picker's answer goes back to MainActivity as the system would deliver it
    private static void answer(MainActivity main, Intent request, Activity picker) {
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Assumes the latest dialog is a SweetAlertDialog. ERROR_TYPE here means the purchase ended
     * unpaid; SUCCESS_TYPE means it was recorded.
     */
    private static int dialogType() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType();
    }

    @Test
    public void newUserStartsUnpaid() {
        MainActivity main = start(false);
        assertFalse(BillingManager.premiumActive);
        assertFalse(BillingManager.useSubscriptions);
        assertTrue(main.billingManager.isFreeUser());
    }

    @Test
    public void newUserPicksAPlanAndStaysUnpaid() {
        MainActivity main = start(true);
        main.openSubscriptions();
        idle();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumSuscription.class.getName(), request.getComponent().getClassName());
        PremiumSuscription picker = Robolectric.buildActivity(PremiumSuscription.class, request).setup().get();
        CheckBox month = picker.findViewById(R.id.subcription_1month), year = picker.findViewById(R.id.subcription_12month);
        // The yearly row is priced against twelve monthly payments: 12 × $2.99 = $35.88, and
        // $24.99 / $35.88 ≈ 0.70, hence -30%.
        assertTrue(month.getText().toString().contains("$2.99"));
        assertTrue(((TextView) picker.findViewById(R.id.subcription_6month)).getText().toString().contains("$14.99"));
        assertTrue(year.getText().toString().contains("$24.99 $35.88(-30%)"));

        year.performClick();
        picker.findViewById(R.id.alert_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker returns the chosen plan as a number in "sub", and the yearly box gives 3.
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("sub", 0));
        answer(main, request, picker);
        // With no purchase held by the store, the flow ends in an error dialog and premium stays
        // off.
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
        assertFalse(BillingManager.premiumActive);
    }

    @Test
    public void inAppSheetEndsUnpaidUnlessTheStoreHoldsThePurchase() {
        MainActivity main = start(false);
        main.openSubscriptions();
        idle();
        // With subscriptions off, no picker activity opens and the in-app purchase is tried at
        // once.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
        assertFalse(BillingManager.premiumActive);

        // Once the store holds the in-app product, the same call ends in success and the purchase
        // is acknowledged.
        Purchase bought = BillingClient.setPurchaseForTest("inapp", "premium_app_no_ads");
        main.openSubscriptions();
        idle();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialogType());
        assertTrue(BillingManager.premiumActive);
        assertTrue(bought.isAcknowledged());
    }

    @Test
    public void otherVersionsPickerRoutesTheChoiceToThePurchase() {
        MainActivity main = start(true);
        main.openSubscriptions();
        idle();
        // Drains the PremiumSuscription start, so the next started activity read is
        // SubscriptionActivity's.
        shadowOf(main).getNextStartedActivity();
        SubscriptionActivity.Companion.start(main, subscriptionProducts(), false, 1);
        assertTrue(main.subscriptionOpened);
        Intent request = shadowOf(main).getNextStartedActivity();
        SubscriptionActivity picker = Robolectric.buildActivity(SubscriptionActivity.class, request).setup().get();
        assertEquals("$2.99", ((TextView) picker.findViewById(R.id.monthlyPrice)).getText().toString());
        // $24.99 / 12 = $2.0825, shown rounded as $2.08 per month.
        assertEquals("($2.08/month)", ((TextView) picker.findViewById(R.id.yearlyPerMonth)).getText().toString());
        assertFalse(((TextView) picker.findViewById(R.id.featuresText)).getText().toString().contains("Wear"));

        picker.findViewById(R.id.yearlyPlan).performClick();
        picker.findViewById(R.id.subscribeButton).performClick();
        // This picker returns the plan under "subs_bundl" rather than "sub", and the yearly plan
        // again gives 3.
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("subs_bundl", 0));
        answer(main, request, picker);
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
        assertFalse(BillingManager.premiumActive);
    }

    // The three subscriptions as the store lists them, for SubscriptionActivity.start
    private SkuDetailsHolder[] subscriptionProducts() {
        // Connects a fresh client and idles so the connection completes. It then queries the three
        // subscription ids and idles again, so the async callback fills the list before it becomes
        // an array.
        List<SkuDetailsHolder> found = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }

            public void onBillingServiceDisconnected() { }
        });
        idle();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType("subs")
                .setSkusList(Arrays.asList("monthly", "6months", "12months")).build(), (result, list) -> {
            for (SkuDetails sku : list) found.add(new SkuDetailsHolder(sku));
        });
        idle();
        return found.toArray(new SkuDetailsHolder[0]);
    }

    @Test
    public void theStoresPremiumSkusAreTheOnlyOnesThatCount() {
        // Each row gives the type, product id and expected premium, and the product id doubles as
        // the assertion message so a failure names it. "iap_lifetime" as a subscription does not
        // count. Neither does "monthly" held as an in-app product.
        String[][] cases = {{"inapp", "premium_app_no_ads", "true"}, {"subs", "monthly", "true"}, {"subs", "6months", "true"},
                {"subs", "12months", "true"}, {"subs", "premiumsubXXX", "true"}, {"subs", "iap_lifetime", "false"},
                {"inapp", "monthly", "false"}};
        for (String[] c : cases) {
            // Called by hand because @Before runs once per test, not once per case.
            unpaid();
            Purchase held = BillingClient.setPurchaseForTest(c[0], c[1]);
            boolean[] answer = new boolean[1];
            // A fresh BillingManager is used for each case. The callback's premium flag, the
            // static premiumActive and the purchase's acknowledgement must all agree.
            new BillingManager().initBilling(app, null, false, true, false, (premium, error) -> answer[0] = premium);
            idle();
            boolean premium = Boolean.parseBoolean(c[2]);
            assertEquals(c[1], premium, answer[0]);
            assertEquals(c[1], premium, BillingManager.premiumActive);
            assertEquals(c[1], premium, held.isAcknowledged());
        }
    }

    @Test
    public void aDisconnectKeepsPremiumAndTheNextPurchaseReconnects() {
        BillingClient.setPurchaseForTest("subs", "monthly");
        MainActivity main = start(true);
        assertTrue(BillingManager.premiumActive);
        // Losing the billing connection leaves premiumActive as it was, and openSubscriptions
        // still reaches the picker afterwards.
        BillingClient.disconnectForTest();
        assertTrue(BillingManager.premiumActive);
        main.openSubscriptions();
        idle();
        assertEquals(PremiumSuscription.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPlanChosenBuysNothing() {
        MainActivity main = start(true);
        main.openSubscriptions();
        idle();
        // A picker answer with "sub" 0 is delivered directly, and no purchase dialog follows.
        main.onActivityResult(1927, Activity.RESULT_OK, new Intent().putExtra("sub", 0));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void promoFreeUserIsPremiumWithoutTheStoreAndOpensNoPicker() {
        // A "promo" of "free" makes the user premium at startup with no held purchase.
        // openSubscriptions then starts nothing and shows no toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("promo", "free").commit();
        MainActivity main = start(true);
        assertTrue(BillingManager.premiumActive);
        assertFalse(main.billingManager.isFreeUser());
        main.openSubscriptions();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
