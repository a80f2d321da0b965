// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the token of the last sign-in.
package com.facebook;

public class AccessToken {
    /**
     * Memory only here; the SDK also saves the current token to disk.
     */
    private static AccessToken current;
    private final String token;
    private final long expiresAt;

    public AccessToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
