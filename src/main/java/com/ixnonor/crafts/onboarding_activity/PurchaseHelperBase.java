/*
 * Gives each subclass a billing client and a way to query one product. queryProduct defers its
 * request through whenConnected, which runs it at once when the client is ready, or queues it,
 * starts a single connection and runs the queue once setup succeeds. Product details come back
 * through DetailsListener, and the static helpers read prices and pricing phases from them. The
 * helper itself receives purchase updates.
 */
package com.ixnonor.crafts.onboarding_activity;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The billing code the purchase helpers share: one client per helper, queries held until it is
 * connected, and the price fields read from product details.
 */
public class PurchaseHelperBase implements PurchasesUpdatedListener {

    protected static final String TAG = "PurchaseHelper";

    public interface PriceCallback {
        void onPrice(String price);
    }

    /** Gets the product's details, or null when billing has no such product. */
    protected interface DetailsListener {
        void onDetails(ProductDetails details);
    }

    protected final BillingClient billingClient;
    /**
     * Queries waiting for the connection, run in the order they were added.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * True while a startConnection is outstanding, so later callers only queue instead of
     * connecting again.
     */
    private boolean connecting;

    protected PurchaseHelperBase(Context context) {
        // The helper is its own purchase listener, so subclasses get purchase results by
        // overriding onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    protected void queryProduct(String productId, String productType, DetailsListener listener) {
        whenConnected(() -> {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(product))
                    .build();
            billingClient.queryProductDetailsAsync(params, (result, list) -> {
                // An empty list counts as not found, just like a failed response; either way the
                // listener gets null.
                boolean found = result.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty();
                if (!found) {
                    Log.d(TAG, "no details for " + productId + ": " + result.getDebugMessage());
                }
                listener.onDetails(found ? list.get(0) : null);
            });
        });
    }

    private void whenConnected(Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        waiting.add(task);
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                // The queue is copied and emptied before the result is checked, so on a failed
                // setup the queued queries are dropped and their listeners are never called.
                List<Runnable> tasks = new ArrayList<>(waiting);
                waiting.clear();
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "billing setup failed: " + result.getDebugMessage());
                    return;
                }
                for (Runnable t : tasks) {
                    t.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag lets the next query start a fresh connection; queries still
                // queued then run once that connection succeeds.
                connecting = false;
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only GetPremiumHelper starts purchases and records them; the other helpers just note the result.
        Log.d(TAG, "purchases updated: " + result.getResponseCode());
    }

    protected static String oneTimePrice(ProductDetails details) {
        return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    private static List<ProductDetails.PricingPhase> phases(ProductDetails details) {
        // Reads only the first subscription offer.
        return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
    }

    /** The recurring price of the plan: the last pricing phase of its offer. */
    protected static ProductDetails.PricingPhase planPhase(ProductDetails details) {
        List<ProductDetails.PricingPhase> phases = phases(details);
        // For example, phases [free P3D, $4.99 P1M] give $4.99 P1M; with a single phase, that
        // phase is both the plan and the first phase.
        return phases.get(phases.size() - 1);
    }

    /** A free first pricing phase is the trial; null when there is none. */
    protected static ProductDetails.PricingPhase trialPhase(ProductDetails details) {
        List<ProductDetails.PricingPhase> phases = phases(details);
        ProductDetails.PricingPhase first = phases.get(0);
        // In that example the first phase costs 0 micros and a later one exists, so it is the
        // trial; a single free phase is not.
        return phases.size() > 1 && first.getPriceAmountMicros() == 0 ? first : null;
    }
}
