/*
 * Stand-in for Google Play Billing Library's ConsumeResponseListener (the Play Store's billing
 * service is not here): the listener of a consume request.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
