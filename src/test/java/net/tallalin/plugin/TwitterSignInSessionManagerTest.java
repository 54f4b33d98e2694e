/*
 * Checks that TryGetCurrentSession answers the listener at once: error code 2 when no session is
 * active, otherwise the active session's token, secret, user id and name.
 */
package net.tallalin.plugin;

import static org.junit.Assert.assertEquals;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterSignInSessionManagerTest {
    @Test
    public void answersTheActiveSessionOrErrorTwo() {
        // Clears any session first, so the first call sees none.
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        TwitterSignInSessionManager.TryGetCurrentSession();
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("tok", "sec"), 42, "tally"));
        TwitterSignInSessionManager.TryGetCurrentSession();
        // The error text has a space after its comma and the user id is a bare number, so the
        // expected strings must match the sent text character for character.
        assertEquals(List.of("OnMessage: {\"error_code\":\"2\", \"message\":\"session is null\"}",
                "OnMessage: {\"authToken\":{\"token\":\"tok\",\"secret\":\"sec\"},\"userId\":42,\"userName\":\"tally\"}"),
                UnityHost.sent("~TwitterSignInListener"));
    }
}
