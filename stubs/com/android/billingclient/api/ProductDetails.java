// Stand-in for Play Billing (com.android.billingclient:billing): ProductDetails, made from one
// entry of the stand-in's catalogue. A subscription has one offer: a free first pricing phase
// when the entry names a trial, then the recurring phase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String productId;
    final String productType;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    /**
     * Read from a catalogue entry here; the library parses Play's JSON and also offers getters
     * such as getProductType and getTitle.
     */
    ProductDetails(JSONObject entry) throws JSONException {
        productId = entry.getString("productId");
        productType = entry.getString("type");
        String price = entry.getString("formattedPrice");
        long micros = entry.getLong("priceAmountMicros");
        String currency = entry.getString("currency");
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<PricingPhase> phases = new ArrayList<>();
            if (entry.has("freeTrialPeriod")) {
                phases.add(new PricingPhase("Free", 0, currency, entry.getString("freeTrialPeriod")));
            }
            phases.add(new PricingPhase(price, micros, currency, entry.getString("billingPeriod")));
            // The token is built from the product id; the library's come from Play.
            subscriptionOffers = Collections.singletonList(
                    new SubscriptionOfferDetails(productId + "-offer", new PricingPhases(phases)));
            oneTimeOffer = null;
        } else {
            // Only the formatted price is kept; the library also gives micros and currency code.
            oneTimeOffer = new OneTimePurchaseOfferDetails(price);
            subscriptionOffers = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Lacks the library's recurrence mode and billing cycle count.
     */
    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String currencyCode;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, long priceAmountMicros, String currencyCode, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
