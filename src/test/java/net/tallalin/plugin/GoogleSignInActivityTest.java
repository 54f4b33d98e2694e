/*
 * Checks the Google sign-in plug-in from end to end. The game's static call starts an activity,
 * which launches the sign-in screen for the given web client id, and the screen's result becomes
 * one listener message. Success sends the account id and ID token, while a failed status or a
 * missing result sends an error. Clearing the default account sends nothing, and cancelling sends
 * a single Cancelled message.
 */
package net.tallalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest {
    private static final String LISTENER = "~GoogleSignInListener";

    // the game signs in; the started activity opens the sign-in screen, which the user answers
    private Activity signIn(Intent answer) throws Exception {
        UnityHost.start();
        GoogleSignInActivity.signIn("web-client");
        Activity activity = UnityHost.open();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("web-client", screen.intent.getStringExtra("clientId"));
        // receiveResult matches the started intent to its request code, so the activity's
        // onActivityResult gets the answer; a null answer is a screen that returns no data.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, answer);
        return activity;
    }

    @Test
    public void signInAnswersTheAccountOrTheFailure() throws Exception {
        assertTrue(signIn(Auth.GoogleSignInApi.accountResult("g-1", "id-token")).isFinishing());
        assertTrue(signIn(Auth.GoogleSignInApi.failureResult(12501, "canceled")).isFinishing());
        assertTrue(signIn(null).isFinishing());
        // One message per sign-in, in order: a failure carries its status code and message, while
        // the null result gets a bare code with no status.
        assertEquals(List.of("OnMessage: {\"cid\":\"g-1\",\"token\":\"id-token\"}",
                "OnMessage: {\"errorMessage\":\"C003+12501: canceled\"}",
                "OnMessage: {\"errorMessage\":\"C007\"}"), UnityHost.sent(LISTENER));
    }

    @Test
    public void clearDefaultAccountForgetsItSilently() throws Exception {
        // Sets the account directly, as if an earlier sign-in had stored it.
        Auth.GoogleSignInApi.defaultAccount = new GoogleSignInAccount("g-1", "id-token");
        UnityHost.start();
        GoogleSignInActivity.clearDefaultAccount();
        assertTrue(UnityHost.open().isFinishing());
        assertNull(Auth.GoogleSignInApi.defaultAccount);
        assertTrue(UnityHost.sent(LISTENER).isEmpty());
    }

    @Test
    public void cancelClosesAnOpenSignInOnly() throws Exception {
        UnityHost.start();
        GoogleSignInActivity.signIn("web-client");
        Activity activity = UnityHost.open();
        GoogleSignInActivity.cancel();
        // The second cancel finds no open sign-in and must send nothing, so exactly one Cancelled
        // message is expected.
        GoogleSignInActivity.cancel();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("OnMessage: {\"errorMessage\":\"Cancelled\"}"), UnityHost.sent(LISTENER));
    }
}
