/*
 * Stand-in for Google Play Billing Library's PurchasesUpdatedListener (the Play Store's billing
 * service is not here): the listener that the client tells of purchase flows' outcomes.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
