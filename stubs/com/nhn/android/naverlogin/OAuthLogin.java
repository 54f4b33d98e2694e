// Stand-in for the Naver login SDK's OAuthLogin. The login screen is Naver's: startOauthLoginActivity opens it and
// keeps the handler, and the user answers it (signedIn, failed). requestApi stands in for Naver's profile API, with no network.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class OAuthLogin {
    public static class OAuthErrorCode {
        private final String _code;

        OAuthErrorCode(String code) {
            _code = code;
        }

        public String getCode() {
            return _code;
        }
    }

    private static final OAuthLogin _instance = new OAuthLogin();

    private final Map<String, String> _accountIds = new HashMap<>(); // issued access token -> account id, until logout
    private String _clientId;
    private OAuthLoginHandler _handler;
    private String _accessToken;
    private String _errorCode = "NONE";
    private String _errorDesc = "";

    public static OAuthLogin getInstance() {
        return _instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        _clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        _handler = handler;
        activity.startActivity(new Intent("com.nhn.android.naverlogin.LOGIN").putExtra("clientId", _clientId));
    }

    // The user signs in to the account on the login screen.
    public void signedIn(String accountId) {
        synchronized (this) {
            _accessToken = UUID.randomUUID().toString();
            _accountIds.put(_accessToken, accountId);
        }
        _handler.run(true);
    }

    // The login screen fails.
    public void failed(String errorCode, String errorDesc) {
        _errorCode = errorCode;
        _errorDesc = errorDesc;
        _handler.run(false);
    }

    public synchronized void logout(Context context) {
        _accountIds.remove(_accessToken);
        _accessToken = null;
    }

    public synchronized String getAccessToken(Context context) {
        return _accessToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return new OAuthErrorCode(_errorCode);
    }

    public String getLastErrorDesc(Context context) {
        return _errorDesc;
    }

    public synchronized String requestApi(Context context, String accessToken, String url) {
        String accountId = _accountIds.get(accessToken);
        if (accountId == null || !url.equals("https://openapi.naver.com/v1/nid/me"))
            return "{\"resultcode\":\"024\",\"message\":\"Authentication failed\"}";
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":{\"id\":" + JSONObject.quote(accountId) + "}}";
    }
}
