/*
 * Wraps one billing client for the onboarding purchase screen. loadPrice fetches lifetime or plan
 * details and hands a price string to the callback on the UI thread, and purchase opens the
 * billing flow. The client's purchase listener, overridden here, saves the result in the app's
 * shared preferences. A purchase's outcome arrives only through onPurchasesUpdated, not through
 * purchase or launch.
 */
package com.ixnonor.crafts.onboarding_activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads the lifetime and plan prices, starts a plan purchase for the onboarding page and records
 * a completed purchase where the premium checks read it.
 */
public class GetPremiumHelper extends PurchaseHelperBase {

    private final Context context;

    public GetPremiumHelper(Activity activity, Context context) {
        super(context);
        this.context = context;
    }

    /** "lifetime" hands on the formatted price; a plan hands on "price c;c period", plus "c;c trial" when it has one. */
    public void loadPrice(Activity activity, String key, String productId, PriceCallback callback) {
        boolean lifetime = "lifetime".equals(key);
        // Only the lifetime key is queried as a one-time product; every other key is queried as a
        // subscription.
        String type = lifetime ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        queryProduct(productId, type, details -> {
            // Unknown products and failed queries end here without calling the callback.
            if (details == null) {
                return;
            }
            String price;
            if (lifetime) {
                price = oneTimePrice(details);
            } else {
                ProductDetails.PricingPhase plan = planPhase(details);
                ProductDetails.PricingPhase trial = trialPhase(details);
                // For example, phases free P3D then $4.99 P1M give "$4.99c;cP1Mc;cP3D"; the trial
                // period comes after the plan period in this string, the reverse of
                // BuyPremiumHelper's order.
                price = plan.getFormattedPrice() + "c;c" + plan.getBillingPeriod()
                        + (trial != null ? "c;c" + trial.getBillingPeriod() : "");
            }
            activity.runOnUiThread(() -> callback.onPrice(price));
        });
    }

    /** Opens the billing flow for a plan (or, failing that, a one-time product) with this id. */
    public void purchase(Activity activity, String productId) {
        // Tries the id as a subscription first and, only if that finds nothing, as a one-time
        // product; if neither exists, no flow opens.
        queryProduct(productId, BillingClient.ProductType.SUBS, details -> {
            if (details != null) {
                launch(activity, details);
            } else {
                queryProduct(productId, BillingClient.ProductType.INAPP, inapp -> {
                    if (inapp != null) {
                        launch(activity, inapp);
                    }
                });
            }
        });
    }

    private void launch(Activity activity, ProductDetails details) {
        BillingFlowParams.ProductDetailsParams.Builder params =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // Subscriptions need an offer token, and the first offer's token is used; one-time
        // products have no subscription offers and go without one.
        if (details.getSubscriptionOfferDetails() != null) {
            params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build());
        // The result only says whether the flow opened; it is logged and nothing else is done with
        // it.
        Log.d(TAG, "billing flow for " + details.getProductId() + ": " + result.getResponseCode());
    }

    /** Each purchased product sets the flag, or for the seven-day product the date, that NewOnboardingActivity reads. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        super.onPurchasesUpdated(result, purchases);
        // Cancelled or failed updates and a null list write nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped, so nothing is saved until a purchase reaches
            // PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String id : purchase.getProducts()) {
                // Ids are compared with the ids stored in preferences, falling back to built-in
                // defaults. The plain and trial ids of a plan set the same flag, and an id
                // matching none of them is ignored.
                if (id.equals(prefs.getString("lifeTime_premiumId", "lifetime_iap_ios4"))) {
                    editor.putBoolean("purchased", true);
                } else if (id.equals(prefs.getString("monthly_premiumId", "monthly_premium_ios4"))
                        || id.equals(prefs.getString("monthlyTrialId", "monthly_premium_ios4_3trial"))) {
                    editor.putBoolean("monthlySubscribed", true);
                } else if (id.equals(prefs.getString("six_month_premiumId", "6month_premium_ios4"))
                        || id.equals(prefs.getString("annualTrialId", "6month_premium_annually_ios4_3trial"))) {
                    editor.putBoolean("sixMonthSubscribed", true);
                } else if (id.equals(prefs.getString("fullAppConsumable_premiumId", "unlockappfull_7_iap_ios4"))) {
                    // Stores the current local time in the same pattern as appInstalledDate,
                    // rewritten on every such purchase.
                    editor.putString("fullAppConsumablePurchaseDate",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                }
            }
        }
        // One apply saves all values from this update together.
        editor.apply();
    }
}
