// Stand-in for the Adjust SDK's config (obfuscated name com.a.a.g): app token, environment and
// log level.
package com.a.a;

import android.content.Context;

public class g {

    public final Context context;
    public final String appToken;
    public final String environment;
    public af logLevel;

    public g(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /** Sets the log level. */
    public void a(af level) {
        this.logLevel = level;
    }
}
