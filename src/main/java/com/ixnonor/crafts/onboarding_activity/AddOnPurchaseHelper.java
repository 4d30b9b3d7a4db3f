package com.ixnonor.crafts.onboarding_activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;

/**
 * Loads the prices of the one-time add-ons (remove ads, assistant). The owner clears context and
 * activity when it is destroyed; a price that arrives later is dropped.
 */
public class AddOnPurchaseHelper extends PurchaseHelperBase {

    public Context context;
    public Activity activity;

    public AddOnPurchaseHelper(Activity activity, Context context, int n) {
        super(context);
        this.activity = activity;
        this.context = context;
    }

    public void loadPrice(Activity activity, String key, String productId, PriceCallback callback) {
        if (productId == null) {
            Log.d(TAG, "no product id for " + key);
            return;
        }
        queryProduct(productId, BillingClient.ProductType.INAPP, details -> {
            Activity owner = this.activity;
            if (details == null || owner == null) {
                return;
            }
            String price = oneTimePrice(details);
            owner.runOnUiThread(() -> callback.onPrice(price));
        });
    }
}
