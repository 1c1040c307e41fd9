/*
 * Stand-in for Google Play Billing Library's BillingClientStateListener (the Play Store's billing
 * service is not here): the listener of the client's connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
