// Stand-in for the Facebook SDK's AccessToken: names the signed-in account. The current token is kept
// here (static) from a successful sign-in until LoginManager.logOut(). Not the real SDK.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The signed-in account's token, or null when signed out. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
