// Stand-in for the Facebook SDK's LoginButton: a plain Button; a click signs in through
// LoginManager and reports the outcome to the callback registered with registerCallback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;

public class LoginButton extends Button {

    private CallbackManager callbackManager;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackManager != null) {
                    callbackManager.deliver(LoginManager.getInstance().logIn());
                }
            }
        });
    }

    /**
     * Stored but never read: a click asks for no permissions, unlike the SDK's button, which
     * requests these at login.
     */
    public void setReadPermissions(String... permissions) {
        this.readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback callback) {
        this.callbackManager = callbackManager;
        callbackManager.setCallback(callback);
    }
}
