// Stand-in for the Naver login SDK's OAuthLoginHandler: run(success) is called once the login screen is answered.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
