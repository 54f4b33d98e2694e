// Stand-in for Twitter Kit's SessionManager: the active session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T _activeSession;

    public T getActiveSession() {
        return _activeSession;
    }

    public void setActiveSession(T session) {
        _activeSession = session;
    }
}
