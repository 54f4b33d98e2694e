/*
 * Lets the Unity side start a Naver OAuth sign-in or a logout by launching this activity with an
 * intent code and client credentials as extras. onCreate stores the instance in a static field and
 * dispatches on the code. On a successful login a background task fetches the user profile with
 * the access token and sends a JSON holding cid and token to the Unity listener; each failure
 * sends a JSON with an errorMessage instead. Each branch finishes the activity and clears the
 * static field, which cancel() relies on to tell whether a sign-in is still open.
 */
package net.tallalin.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NaverSignInActivity extends Activity {

    /**
     * Name of the Unity GameObject that receives every "OnMessage" callback, for both success and
     * error.
     */
    private static String UNITY_LISTENER_NAME = "~NaverSignInListener";
    private static String TAG = "SignIn";

    /**
     * The live activity, so that cancel() can finish it from outside; it is set in onCreate and
     * set back to null wherever the activity finishes.
     */
    private static NaverSignInActivity _naverSignInActivity;

    /**
     * Carried in the "intentCode" extra and switched on in handleIntent; any other value falls to
     * the default branch and reports "C032".
     */
    private static final int INTENT_SIGN_IN = 0;
    private static final int INTENT_CLEAR_DEFAULT_ACCOUNT = 1;

    public static void signIn(String clientID, String clientSecret, String clientName) {
        startActivity(INTENT_SIGN_IN, clientID, clientSecret, clientName);
    }

    public static void clearDefaultAccount() {
        // The logout branch never reads the credential extras, so empty strings are enough here.
        startActivity(INTENT_CLEAR_DEFAULT_ACCOUNT, "", "", "");
    }

    /**
     * Reports "Cancelled" to Unity as an error before finishing; when no sign-in activity is live
     * it only logs.
     */
    public static void cancel() {
        if (_naverSignInActivity != null) {
            error("Cancelled");
            _naverSignInActivity.finish();
            _naverSignInActivity = null;
        } else {
            LogUtil.d(TAG, "!---Naver Sign-In Cancelled Error---! Activity is null");
        }
    }

    /**
     * Launches from UnityPlayer.currentActivity, so a Unity activity must be running; handleIntent
     * reads back the same four extra keys.
     */
    private static void startActivity(int intentCode, String clientID, String clientSecret, String clientName) {
        Intent intent = new Intent(UnityPlayer.currentActivity, NaverSignInActivity.class);
        intent.putExtra("intentCode", intentCode);
        intent.putExtra("clientID", clientID);
        intent.putExtra("clientSecret", clientSecret);
        intent.putExtra("clientName", clientName);
        UnityPlayer.currentActivity.startActivity(intent);

    }

    private static void success(String message) {
        UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", message);
        LogUtil.d(TAG, "!---Naver Sign-In Success---! " + message);
    }

    /**
     * Wraps the code as {"errorMessage": code}, unlike success(), which forwards its string
     * unchanged.
     */
    private static void error(String errorCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorMessage", errorCode);
        } catch (JSONException e) {
        }

        UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", obj.toString());
        LogUtil.d(TAG, "!---Naver Sign-In Error---!" + errorCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before handleIntent so that cancel() can reach the activity while the login UI is
        // showing.
        _naverSignInActivity = this;

        handleIntent();
    }

    private void handleIntent() {
        Bundle bundle = getIntent().getExtras();

        switch (bundle.getInt("intentCode")) {
            case INTENT_SIGN_IN:
                String clientID = bundle.getString("clientID");
                String clientSecret = bundle.getString("clientSecret");
                String clientName = bundle.getString("clientName");

                OAuthLogin mOAuthLoginInstance = OAuthLogin.getInstance();
                // init must run before startOauthLoginActivity; the result then comes back through
                // _oAuthLoginHandler.
                mOAuthLoginInstance.init(this, clientID, clientSecret, clientName);
                mOAuthLoginInstance.startOauthLoginActivity(this, _oAuthLoginHandler);
                break;
            case INTENT_CLEAR_DEFAULT_ACCOUNT:
                // Clears the stored login and finishes at once, without sending any message to
                // Unity.
                OAuthLogin.getInstance().logout(this);
                finish();
                _naverSignInActivity = null;
                break;
            default:
                error("C032");
                finish();
                _naverSignInActivity = null;
                break;
        }
    }

    /**
     * On success it starts RequestApiTask; on failure it reports "C033+code: desc" from the SDK's
     * last error. It finishes in both cases right away, and the task reads the token through
     * UnityPlayer.currentActivity rather than this activity.
     */
    private OAuthLoginHandler _oAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                new RequestApiTask().execute();
            } else {
                String errorCode = OAuthLogin.getInstance().getLastErrorCode(UnityPlayer.currentActivity).getCode();
                String errorDesc = OAuthLogin.getInstance().getLastErrorDesc(UnityPlayer.currentActivity);
                error(String.format("C033+%s: %s", errorCode, errorDesc));
            }
            finish();
            _naverSignInActivity = null;
        }
    };

    /**
     * A profile reply such as {"resultcode":"00","message":"success","response":{"id":"123"}}
     * sends {"cid":"123","token":<access token>}. A result code other than "00" sends
     * "C035+<code>: <message>", an empty id sends "C034", and a reply that is not JSON or lacks a
     * key sends "C036: <exception>".
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String accessToken = OAuthLogin.getInstance().getAccessToken(UnityPlayer.currentActivity);
            String json = OAuthLogin.getInstance().requestApi(UnityPlayer.currentActivity, accessToken, "https://openapi.naver.com/v1/nid/me");

            try {
                JSONObject obj = new JSONObject(json);
                String resultCode = obj.getString("resultcode");
                String resultMessage = obj.getString("message");

                if (resultCode.equals("00")) {
                    JSONObject resultObj = obj.getJSONObject("response");
                    String cid = resultObj.getString("id");
                    if (cid.isEmpty()) {
                        error("C034");
                    } else {
                        JSONObject response = new JSONObject();
                        try {
                            response.put("cid", cid);
                            response.put("token", accessToken);
                        } catch (JSONException e) {
                        }
                        success(response.toString());
                    }
                } else {
                    error(String.format("C035+%s: %s", resultCode, resultMessage));
                }
            } catch (JSONException e) {
                error(String.format("C036: %s", e.toString()));
            }
            
            // The returned string is ignored, because onPostExecute does nothing.
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
        }

    }
}
