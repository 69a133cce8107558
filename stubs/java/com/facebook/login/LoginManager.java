// Stand-in for the Facebook SDK's LoginManager: signs in the stand-in user a run has named
// (setStandInUserId) and keeps the signed-in token until logOut.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private String standInUserId;
    private AccessToken signedInToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the Facebook user a login signs in; null makes a login a cancel. */
    public void setStandInUserId(String userId) {
        this.standInUserId = userId;
    }

    /** Test hook: the token of the signed-in user, or null. */
    public AccessToken getSignedInToken() {
        return signedInToken;
    }

    /** Signs in the stand-in user; returns its token, or null when no user is set (cancel). */
    public AccessToken logIn() {
        if (standInUserId == null) {
            return null;
        }
        signedInToken = new AccessToken(standInUserId);
        return signedInToken;
    }

    /**
     * Clears only this field; the SDK's logOut also clears the current AccessToken and Profile.
     */
    public void logOut() {
        signedInToken = null;
    }
}
