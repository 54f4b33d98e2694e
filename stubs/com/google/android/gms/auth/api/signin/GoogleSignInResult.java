// Stand-in for Google Play services' sign-in result: the account, or the status of the failure.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount _account;
    private final Status _status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        _account = account;
        _status = status;
    }

    public boolean isSuccess() {
        // Negative codes fail here, unlike Play services' Status.
        return _status.getStatusCode() == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return _account;
    }

    public Status getStatus() {
        return _status;
    }
}
