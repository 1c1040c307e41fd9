/*
 * Stand-in for Google Sign-In's entry point (play-services-auth): the sign-in service is not here.
 * GoogleSignInApi reads the result that the sign-in screen gives back.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
