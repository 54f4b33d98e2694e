/*
 * Runs Google Sign-In for Unity in a short-lived activity. Static calls start the activity with an
 * intent code and a web client id. handleIntent then either opens the sign-in screen and reads its
 * result in onActivityResult, or connects a client and clears the default account in onConnected.
 * Results go to the Unity listener's OnMessage as JSON: "cid" and "token" on success,
 * "errorMessage" on failure. A static field holds the running instance so cancel can close it, and
 * every ending path finishes the activity and clears that field.
 */
package net.tallalin.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInActivity extends FragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	private static String TAG = "SignIn";
	private static String UNITY_LISTENER_NAME = "~GoogleSignInListener";
	
	/**
	 * Read back from the "intentCode" extra in handleIntent and again in onConnected.
	 */
	private static final int INTENT_SIGN_IN = 0;
	private static final int INTENT_CLEAR_DEFAULT_ACCOUNT = 1;
	
	/**
	 * Base options that each request copies; only the sign-in path adds an ID token request.
	 */
	private static final GoogleSignInOptions CUSTOM_SIGN_IN = new GoogleSignInOptions.Builder()
		.build();
	
	/**
	 * Set in onCreate and cleared by every path that finishes the activity; a later start
	 * overwrites it.
	 */
	private static GoogleSignInActivity _googleSignInActivity;
	

    public static void signIn(String webClientId) {
		startActivity(INTENT_SIGN_IN, webClientId);
	}

    public static void clearDefaultAccount() {
		// The client id is only used by the sign-in path, so an empty string is passed.
		startActivity(INTENT_CLEAR_DEFAULT_ACCOUNT, "");
    }

	/**
	 * Sends "Cancelled" as an error and closes the running activity. With no activity running it
	 * only logs.
	 */
	public static void cancel() {
		if(_googleSignInActivity != null) {
			error("Cancelled");
			_googleSignInActivity.finish();
			_googleSignInActivity = null;
		}
		else {
			LogUtil.d(TAG, "!---Google Sign-In Cancelled Error---! Activity is null");
		}
	}
	
    private static void startActivity(int intentCode, String webClientId) {
		Intent intent = new Intent(UnityPlayer.currentActivity, GoogleSignInActivity.class);
		intent.putExtra("intentCode", intentCode);
		intent.putExtra("clientID", webClientId);
		UnityPlayer.currentActivity.startActivity(intent);
	}
    
 	private static void success(String message) {
		// the message carries the ID token, so it is not logged
		LogUtil.d(TAG, "!---Google Sign-In Success---!");
		
		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", message);
	}
    
	/**
	 * Unlike success, this logs the message, and only when LogUtil's debug flag is on.
	 */
	private static void error(String message) {
		// fill json
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("errorMessage", message);
		} catch (JSONException e) {}
		
		// return value
		UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", jsonObject.toString());
		
		// log
		LogUtil.d(TAG, "!---Google Sign-In Error---! " + message);
	}
	
	private GoogleApiClient _googleApiClient = null;
    
    /**
     * onActivityResult parses a sign-in result only for this code.
     */
    private static final int RC_SIGN_IN = RequestCode.GOOGLE_SIGN_IN;
    
	/**
	 * A null result gives C007, and a failed one gives "C003+<status code>: <status message>".
	 * Every outcome closes the activity and clears the static reference.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
        if(result == null) {
            error("C007");
        }
		else if (result.isSuccess()) {
			// Signed in successfully
			GoogleSignInAccount account = result.getSignInAccount();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("cid", account.getId());
				jsonObject.put("token", account.getIdToken());
			} catch(JSONException e) {
				error(String.format("C002: %s", e.toString()));
			}
			success(jsonObject.toString());
		}
		else {
			error(String.format("C003+%s: %s", result.getStatus().getStatusCode(), result.getStatus().getStatusMessage()));
		}
        finish();
        _googleSignInActivity = null;
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        _googleSignInActivity = this;
        handleIntent();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

   	private void handleIntent() {
   		Bundle bundle = getIntent().getExtras();
   		int code = bundle.getInt("intentCode");
        switch(code) {
            case INTENT_SIGN_IN:
                String webClientId = bundle.getString("clientID");
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(CUSTOM_SIGN_IN)
                        .requestIdToken(webClientId)
                        .build();

                // Build a GoogleApiClient with access to the Google Sign-In API
                _googleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                // Start activity to sign in with Google
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleApiClient);
                // The result comes back in onActivityResult. The auto-managed client uses this
                // activity as its connection-failure listener.
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
            case INTENT_CLEAR_DEFAULT_ACCOUNT:
        		GoogleSignInOptions gso2 = new GoogleSignInOptions.Builder(CUSTOM_SIGN_IN).build();
        		// Unlike sign-in, this client registers connection callbacks, so connect() leads
        		// to onConnected, where the account is cleared.
        		_googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso2)
                        .addConnectionCallbacks(this)
                        .build();			
                _googleApiClient.connect();
                break;
            default:
                // Unknown intent codes are reported and close the activity at once.
                error("C004");
                finish();
                _googleSignInActivity = null;
                break;
        }
	}
   	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The error carries the connection error code and message, for example "C005+<code>:
		// <message>".
		error(String.format("C005+%s: %s", result.getErrorCode(), result.getErrorMessage()));
        finish();
        _googleSignInActivity = null;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Bundle bundle = getIntent().getExtras();
   		int code = bundle.getInt("intentCode");

   		// other intent already handled at onActivityResult()
   		if(code == INTENT_CLEAR_DEFAULT_ACCOUNT)
   			_googleApiClient.clearDefaultAccountAndReconnect();
   		
        finish();
        _googleSignInActivity = null;
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is treated as a failure and closes the activity.
		error("C006");
        finish();
        _googleSignInActivity = null;
	}

}
