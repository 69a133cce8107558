// Stand-in for the Facebook SDK's CallbackManager: holds the login callback a LoginButton
// registered with it and passes the login outcome on to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private FacebookCallback callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * The SDK's CallbackManager has no setCallback or deliver; callbacks reach it through
     * LoginButton or LoginManager registration.
     */
    public void setCallback(FacebookCallback callback) {
        this.callback = callback;
    }

    /** Reports a finished login: a token is success, no token is a cancel. */
    public void deliver(AccessToken token) {
        if (callback == null) {
            return;
        }
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new com.facebook.login.LoginResult(token));
        }
    }

    /**
     * The stand-in login finishes on the button's click without another activity, so no result
     * is ever pending here; returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
