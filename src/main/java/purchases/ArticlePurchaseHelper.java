/*
 * Queries one-time products and saves each formatted price in the app's shared preferences under
 * the key with "Price" added, so a key of article gives articlePrice.
 */
package purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.ixnonor.crafts.onboarding_activity.PurchaseHelperBase;

/** Loads the article and full-app prices and stores each under its key + "Price". */
public class ArticlePurchaseHelper extends PurchaseHelperBase {

    private final SharedPreferences prefs;

    public ArticlePurchaseHelper(Activity activity, Context context) {
        super(context);
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void loadProduct(String productId, String key) {
        // A null id is logged and no billing connection is started.
        if (productId == null) {
            Log.d(TAG, "no product id for " + key);
            return;
        }
        queryProduct(productId, BillingClient.ProductType.INAPP, details -> {
            // When the product is not found, the stored price is left unchanged.
            if (details != null) {
                prefs.edit().putString(key + "Price", oneTimePrice(details)).apply();
            }
        });
    }
}
