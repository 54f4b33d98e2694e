// Stand-in for Google Play services' signed-in account: its id and ID token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String _id;
    private final String _idToken;

    public GoogleSignInAccount(String id, String idToken) {
        _id = id;
        _idToken = idToken;
    }

    public String getId() {
        return _id;
    }

    public String getIdToken() {
        return _idToken;
    }
}
