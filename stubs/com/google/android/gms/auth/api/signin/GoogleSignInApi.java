/*
 * Stand-in for Google Sign-In's result reader (play-services-auth): the sign-in screen is not
 * here, so whoever answers its activity result writes plain extras into the result intent:
 * "account_id" and "display_name" for a signed-in account, or "status_code" for a failure. A
 * result without data, as when the user backs out of the screen, gives no result (null), as the
 * real reader gives. A successful result is kept as the signed-in account, as the real sign-in
 * screen keeps it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null)
            return null;
        if (data.hasExtra("account_id")) {
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("account_id"), data.getStringExtra("display_name"));
            GoogleSignIn.signedIn(account);
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
        return new GoogleSignInResult(null, new Status(data.getIntExtra("status_code", CommonStatusCodes.INTERNAL_ERROR)));
    }
}
