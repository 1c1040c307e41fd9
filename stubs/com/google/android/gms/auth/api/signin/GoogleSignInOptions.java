/*
 * Stand-in for Google Sign-In's options (play-services-auth), whose service is not here: only the
 * games sign-in that the game asks for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
}
