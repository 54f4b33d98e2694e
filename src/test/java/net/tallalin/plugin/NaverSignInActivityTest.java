/*
 * Checks the Naver sign-in plug-in against the OAuthLogin class, whose signedIn and failed calls
 * play the user's answer on the login screen. After a successful login, the plug-in asks the
 * profile API in the background and sends the account id with the access token. A login failure,
 * or a token that API rejects, is sent as an error.
 */
package net.tallalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nhn.android.naverlogin.OAuthLogin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NaverSignInActivityTest {
    private static final String LISTENER = "~NaverSignInListener";
    /**
     * The same single instance the plug-in gets, so calls here reach the handler it registered.
     */
    private final OAuthLogin _login = OAuthLogin.getInstance();

    private Activity startSignIn() throws Exception {
        UnityHost.start();
        NaverSignInActivity.signIn("client", "secret", "game");
        return UnityHost.open();
    }

    @Test
    public void signInAnswersTheAccountAndItsToken() throws Exception {
        Activity activity = startSignIn();
        _login.signedIn("n-1");
        // The profile request runs off the main thread, so the test polls until the answer is
        // sent.
        UnityHost.await(() -> !UnityHost.sent(LISTENER).isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(List.of("OnMessage: {\"cid\":\"n-1\",\"token\":\"" + _login.getAccessToken(activity) + "\"}"), UnityHost.sent(LISTENER));
    }

    @Test
    public void signInAnswersALoginFailureOrARefusedToken() throws Exception {
        Activity activity = startSignIn();
        _login.failed("user_cancel", "the user cancelled");
        assertTrue(activity.isFinishing());

        // the token is logged out before the profile API is asked
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the profile request is held back while
        // the token is logged out; the profile API then finds no account for that token and fails.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        startSignIn();
        _login.signedIn("n-1");
        NaverSignInActivity.clearDefaultAccount();
        // Opens the activity that clearDefaultAccount started before the queued tasks run, so the
        // logout happens first.
        UnityHost.open();
        background.forEach(Runnable::run);
        assertEquals(List.of("OnMessage: {\"errorMessage\":\"C033+user_cancel: the user cancelled\"}",
                "OnMessage: {\"errorMessage\":\"C035+024: Authentication failed\"}"), UnityHost.sent(LISTENER));
    }

    @Test
    public void cancelClosesAnOpenSignInOnly() throws Exception {
        Activity activity = startSignIn();
        NaverSignInActivity.cancel();
        NaverSignInActivity.cancel();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("OnMessage: {\"errorMessage\":\"Cancelled\"}"), UnityHost.sent(LISTENER));
    }
}
