// Stand-in for the Facebook SDK's AppEventsLogger: records what it is given in EVENTS instead of
// sending it.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** Test hook: e.g. "logEvent fb_mobile_complete_registration", "logPurchase 480 JPY". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only records the call and ignores the context; the SDK's activateApp logs an app activation
     * event.
     */
    public static void activateApp(Context context, String appId) {
        EVENTS.add("activateApp " + appId);
    }

    public static void deactivateApp(Context context, String appId) {
        EVENTS.add("deactivateApp " + appId);
    }

    public void logEvent(String eventName) {
        EVENTS.add("logEvent " + eventName);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        EVENTS.add("logPurchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
