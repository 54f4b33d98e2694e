// Stand-in for Google Play services' GoogleApiClient: holds the APIs it was built with; connecting always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Map<Api<?>, Object> _options = new HashMap<>();
    private ConnectionCallbacks _callbacks;

    public Object getOptions(Api<?> api) {
        return _options.get(api);
    }

    public void connect() {
        // Calls onConnected at once on the calling thread and never reports failure, unlike Google
        // Play services, where connect returns at once and the outcome arrives later.
        if (_callbacks != null)
            _callbacks.onConnected(null);
    }

    public void clearDefaultAccountAndReconnect() {
        Auth.GoogleSignInApi.defaultAccount = null;
    }

    public static class Builder {
        private final GoogleApiClient _client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            _client._options.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _client._callbacks = callbacks;
            return this;
        }

        public GoogleApiClient build() {
            return _client;
        }
    }
}
