// Stand-in for the LinkedIn mobile SDK's LISession: the signed-in session and its access token.
package com.linkedin.platform;

public class LISession {

    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        return accessToken != null && !accessToken.isExpired();
    }
}
