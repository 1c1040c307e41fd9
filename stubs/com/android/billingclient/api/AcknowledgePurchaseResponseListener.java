/*
 * Stand-in for Google Play Billing Library's AcknowledgePurchaseResponseListener (the Play Store's
 * billing service is not here): the listener of an acknowledge request.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
