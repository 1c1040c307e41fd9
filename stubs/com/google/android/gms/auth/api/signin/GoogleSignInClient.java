/*
 * Stand-in for Google Sign-In's client (play-services-auth), whose service is not here: its
 * sign-in intent names the sign-in screen, which is not here either; whoever answers the activity
 * result plays the user (see GoogleSignInApi for the answer's extras).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }
}
