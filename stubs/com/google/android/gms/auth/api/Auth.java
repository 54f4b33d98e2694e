// Stand-in for Google Play services' Auth entry point. The sign-in screen belongs to Play services: the intent
// for it carries the web client id, and the user answers it with a result Intent (accountResult, failureResult).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        // the account read last, until cleared
        public GoogleSignInAccount defaultAccount;

        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(GOOGLE_SIGN_IN_API);
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("clientId", options.getServerClientId());
        }

        public Intent accountResult(String id, String idToken) {
            return new Intent().putExtra("status", 0).putExtra("id", id).putExtra("idToken", idToken);
        }

        public Intent failureResult(int statusCode, String statusMessage) {
            return new Intent().putExtra("status", statusCode).putExtra("statusMessage", statusMessage);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra("status"))
                return null;
            Status status = new Status(data.getIntExtra("status", 0), data.getStringExtra("statusMessage"));
            if (status.getStatusCode() != 0)
                return new GoogleSignInResult(null, status);
            defaultAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("idToken"));
            return new GoogleSignInResult(defaultAccount, status);
        }
    }
}
