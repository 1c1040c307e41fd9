/*
 * Stand-in for Google Sign-In (play-services-auth), whose service is not here: makes the client
 * that starts the sign-in screen and keeps the account signed in for the process.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    /**
     * The signed-in account, null when signed out.
     */
    private static GoogleSignInAccount signedInAccount = null;

    static void signedIn(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }
}
