// Stand-in for the Tapjoy SDK's TJConnectListener (connect outcome).
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
