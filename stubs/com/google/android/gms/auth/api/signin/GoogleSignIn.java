// Stand-in for Google Play services (a sign-in service, not rebuilt): a sign-in result that carries
// "id_token" gives the account, which stays the last signed-in one; one without is an ApiException.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // A plain id_token extra here; Play services reads the result its sign-in activity parcels
        // into the intent.
        String idToken = data == null ? null : data.getStringExtra("id_token");
        if (idToken == null) {
            return new Task<>(null, new ApiException("Sign-in returned no account"));
        }
        lastAccount = new GoogleSignInAccount(idToken);
        return new Task<>(lastAccount, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }
}
