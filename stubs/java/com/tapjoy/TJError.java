// Stand-in for the Tapjoy SDK's TJError (placement request error).
package com.tapjoy;

/**
 * Holds only a message; the SDK's TJError also carries an error code.
 */
public class TJError {

    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
