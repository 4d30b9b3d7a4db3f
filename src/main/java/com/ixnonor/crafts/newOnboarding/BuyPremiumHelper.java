/*
 * Fetches a subscription's details through the shared billing code and builds one price string
 * from its offer's pricing phases. That string is handed to the listener on the UI thread.
 */
package com.ixnonor.crafts.newOnboarding;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.ixnonor.crafts.onboarding_activity.PurchaseHelperBase;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads the trial plans' prices for the onboarding page, in the forms postSubscriptionDetails
 * splits: monthly "price b;b currencyCode", the longer plan "price c;c planPeriod" or, with a
 * trial, "price c;c trialPeriod c;c planPeriod".
 */
public class BuyPremiumHelper extends PurchaseHelperBase {

    public interface PriceListener {
        void onPrice(String price) throws IOException, JSONException;
    }

    public BuyPremiumHelper(Activity activity, SharedPreferences prefs) {
        super(activity);
    }

    public void loadPrice(Activity activity, String key, String productId, PriceListener listener) {
        queryProduct(productId, BillingClient.ProductType.SUBS, details -> {
            // An unknown product or a failed query ends here, so the listener is never called.
            if (details == null) {
                return;
            }
            ProductDetails.PricingPhase plan = planPhase(details);
            String price;
            // For example, a monthly plan priced $4.99 in USD gives "$4.99b;bUSD"; a longer plan
            // with phases free P3D then $29.99 P1Y gives "$29.99c;cP3Dc;cP1Y", and without a trial
            // "$29.99c;cP1Y".
            if ("monthly".equals(key)) {
                price = plan.getFormattedPrice() + "b;b" + plan.getPriceCurrencyCode();
            } else {
                ProductDetails.PricingPhase trial = trialPhase(details);
                price = plan.getFormattedPrice() + "c;c"
                        + (trial != null ? trial.getBillingPeriod() + "c;c" : "") + plan.getBillingPeriod();
            }
            activity.runOnUiThread(() -> {
                // The listener may throw; its failure is only logged, together with the price key.
                try {
                    listener.onPrice(price);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "price for " + key + " not handed on", e);
                }
            });
        });
    }
}
