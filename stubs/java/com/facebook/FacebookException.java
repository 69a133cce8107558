// Stand-in for the Facebook SDK's FacebookException (login error type), compiled with the app.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
