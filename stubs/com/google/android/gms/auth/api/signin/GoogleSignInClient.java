// Stand-in for Google Play services (a sign-in service, not rebuilt): makes the sign-in request.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("id_token_client_id", options.idTokenClientId)
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("email", options.email);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        // Completes at once here; Play services' signOut completes later.
        return new Task<>(null, null);
    }
}
