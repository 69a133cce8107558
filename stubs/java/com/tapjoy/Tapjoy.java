// Stand-in for the Tapjoy SDK's static Tapjoy entry point: connects locally (any non-empty key)
// and records what the app gives it in public static fields for tests.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Tapjoy {

    public static boolean connected;
    public static String sdkKey;
    public static Hashtable<String, Object> connectFlags;
    public static boolean debugEnabled;
    public static String userId;
    public static Activity activity;
    public static String gcmSender;
    public static String deviceToken;
    /** One entry per trackPurchase: "sku currency price campaignId". */
    public static final List<String> PURCHASES = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Map<String, String>> REMOTE_NOTIFICATIONS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static int showCount;

    /** Test hook: forgets everything recorded and disconnects. */
    public static void reset() {
        connected = false;
        sdkKey = null;
        connectFlags = null;
        debugEnabled = false;
        userId = null;
        activity = null;
        gcmSender = null;
        deviceToken = null;
        PURCHASES.clear();
        REMOTE_NOTIFICATIONS.clear();
        showCount = 0;
    }

    public static void connect(Context context, String key, Hashtable<String, Object> flags,
            TJConnectListener listener) {
        // Any non-empty key connects at once, on the caller's thread and with no network; the SDK
        // contacts Tapjoy's servers and reports to the listener later.
        if (key == null || key.length() == 0) {
            listener.onConnectFailure();
            return;
        }
        sdkKey = key;
        connectFlags = flags;
        connected = true;
        listener.onConnectSuccess();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void setGcmSender(String senderId) {
        gcmSender = senderId;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /**
     * Only records the purchase as a string; the SDK sends it to Tapjoy.
     */
    public static void trackPurchase(String sku, String currencyCode, double price, String campaignId) {
        PURCHASES.add(sku + " " + currencyCode + " " + price + " " + campaignId);
    }

    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
        REMOTE_NOTIFICATIONS.add(new HashMap<String, String>(data));
    }
}
