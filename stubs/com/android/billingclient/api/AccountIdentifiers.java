/*
 * Stand-in for Google Play Billing Library's AccountIdentifiers (the Play Store's billing service
 * is not here): the obfuscated account id that a purchase flow was given.
 */
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
