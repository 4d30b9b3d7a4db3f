package com.ixnonor.crafts.onboarding_activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.Collections;

/** Loads the lifetime and plan prices and starts a plan purchase for the onboarding page. */
public class GetPremiumHelper extends PurchaseHelperBase {

    public GetPremiumHelper(Activity activity, Context context) {
        super(context);
    }

    /** "lifetime" hands on the formatted price; a plan hands on "price c;c period", plus "c;c trial" when it has one. */
    public void loadPrice(Activity activity, String key, String productId, PriceCallback callback) {
        boolean lifetime = "lifetime".equals(key);
        String type = lifetime ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        queryProduct(productId, type, details -> {
            if (details == null) {
                return;
            }
            String price;
            if (lifetime) {
                price = oneTimePrice(details);
            } else {
                ProductDetails.PricingPhase plan = planPhase(details);
                ProductDetails.PricingPhase trial = trialPhase(details);
                price = plan.getFormattedPrice() + "c;c" + plan.getBillingPeriod()
                        + (trial != null ? "c;c" + trial.getBillingPeriod() : "");
            }
            activity.runOnUiThread(() -> callback.onPrice(price));
        });
    }

    /** Opens the billing flow for a plan (or, failing that, a one-time product) with this id. */
    public void purchase(Activity activity, String productId) {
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
        if (details.getSubscriptionOfferDetails() != null) {
            params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build());
        Log.d(TAG, "billing flow for " + details.getProductId() + ": " + result.getResponseCode());
    }
}
