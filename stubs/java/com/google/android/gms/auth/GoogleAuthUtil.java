// Stand-in for Google Play services' GoogleAuthUtil: access to the device's Google accounts is
// always granted (the app's package is recorded in GRANTED_PACKAGES).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleAuthUtil {

    /** Test hook: packages that were granted access to Google accounts. */
    public static final Set<String> GRANTED_PACKAGES = Collections.synchronizedSet(new HashSet<String>());

    public static void requestGoogleAccountsAccess(Context context) throws GoogleAuthException, IOException {
        GRANTED_PACKAGES.add(context.getPackageName());
    }
}
