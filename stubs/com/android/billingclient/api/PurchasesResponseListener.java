/*
 * Stand-in for Google Play Billing Library's PurchasesResponseListener (the Play Store's billing
 * service is not here): the listener of an owned purchases query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
