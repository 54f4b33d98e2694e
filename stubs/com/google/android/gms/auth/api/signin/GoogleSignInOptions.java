// Stand-in for Google Play services' sign-in options: only the web client id that an ID token is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    private final String _serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        _serverClientId = serverClientId;
    }

    public String getServerClientId() {
        return _serverClientId;
    }

    public static class Builder {
        private String _serverClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            _serverClientId = options._serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            _serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(_serverClientId);
        }
    }
}
