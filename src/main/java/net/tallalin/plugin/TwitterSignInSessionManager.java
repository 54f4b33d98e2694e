/*
 * Sends the active Twitter session to the Unity listener as JSON: the Gson-serialized session when
 * a session with an auth token exists, otherwise an error object with error_code "2".
 */
package net.tallalin.plugin;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.unity3d.player.UnityPlayer;

public class TwitterSignInSessionManager {

    private static String UNITY_LISTENER_NAME = "~TwitterSignInListener";
    private static String TAG = "SignIn";

    private static void sendMessage(String message) {
        UnityPlayer.UnitySendMessage(UNITY_LISTENER_NAME, "OnMessage", message);
    }

    public static void TryGetCurrentSession() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if(session != null && session.getAuthToken() != null ) {
            // This fallback with error_code "1" is sent only if Gson serialization throws.
            String message = "{\"error_code\":\"1\", \"message\":\"Fail Convert to Json\"}";
            try {
                message = new Gson().toJson(session);
            }
            catch(Exception e) {

            }

            sendMessage(message);
            // The return keeps the "session is null" message from following a sent session.
            return;
        }

        sendMessage("{\"error_code\":\"2\", \"message\":\"session is null\"}");
    }
}
