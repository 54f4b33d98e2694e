// Stand-in for Twitter Kit's TwitterCore: holds the session manager where the game's Twitter login leaves its session.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore _instance = new TwitterCore();
    private final SessionManager<TwitterSession> _sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return _instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return _sessionManager;
    }
}
