// Stand-in for the LinkedIn mobile SDK's AccessToken.
package com.linkedin.platform;

public class AccessToken {

    private final String accessTokenValue;
    private final long expiresOn;

    public AccessToken(String accessTokenValue, long expiresOn) {
        this.accessTokenValue = accessTokenValue;
        this.expiresOn = expiresOn;
    }

    public String getValue() {
        return accessTokenValue;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresOn;
    }
}
