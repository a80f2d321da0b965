// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): hands the result of the sign-in
// request to the registered callback. A result with "access_token" (and "expires_in" seconds) is a
// success, a canceled one a cancel, any other an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        // Read from a plain extra in this stub; the SDK unpacks the result its own login activity
        // puts in the intent.
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token,
                    System.currentTimeMillis() + 1000 * data.getLongExtra("expires_in", 3600));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onError(new FacebookException("Sign-in returned no access token"));
        }
        return true;
    }
}
