// Stand-in for the Adjust SDK's event (obfuscated name com.a.a.h): event token, parameters and
// revenue.
package com.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class h {

    public final String token;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    /** null until a revenue is set. */
    public Double revenue;
    public String currency;

    public h(String token) {
        this.token = token;
    }

    /** Adds a parameter. */
    public void a(String key, String value) {
        params.put(key, value);
    }

    /** Sets the revenue. */
    public void a(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
