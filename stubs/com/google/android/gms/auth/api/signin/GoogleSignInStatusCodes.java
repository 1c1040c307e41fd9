/*
 * Stand-in for Google Sign-In's status codes (play-services-auth), whose service is not here: the
 * code the real API gives when the user backs out of sign-in.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;
}
