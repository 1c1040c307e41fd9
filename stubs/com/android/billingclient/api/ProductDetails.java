/*
 * Stand-in for Google Play Billing Library's ProductDetails (the Play Store's billing service is
 * not here): a product as the store describes it. The stand-in makes the title and description
 * from the product's id and gives every product the same plain price; a subscription has one
 * offer of one pricing phase.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private static final String PRICE = "$0.99";
    private final String productId;
    private final String productType;
    private final String title;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        StringBuilder words = new StringBuilder();
        for (String word : productId.split("_"))
            words.append(' ').append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        title = words.toString().trim();
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return "The " + title + " product of this game.";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return PRICE;
        }
    }

    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            return productId + "-offer";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static class PricingPhase {
        public String getFormattedPrice() {
            return PRICE;
        }
    }
}
