// Stand-in for the Adjust SDK's static entry point (obfuscated name com.a.a.e): records the
// config, tracked events and resume/pause counts in public static fields instead of sending.
package com.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class e {

    public static g config;
    public static final List<h> EVENTS = Collections.synchronizedList(new ArrayList<h>());
    public static int resumeCount;
    public static int pauseCount;

    /** Test hook: forgets everything recorded. */
    public static void reset() {
        config = null;
        EVENTS.clear();
        resumeCount = 0;
        pauseCount = 0;
    }

    /** Set-up. */
    public static void a(g c) {
        config = c;
    }

    /** Tracks an event. */
    public static void a(h event) {
        EVENTS.add(event);
    }

    /** App resumed. */
    public static void b() {
        resumeCount++;
    }

    /** App paused. */
    public static void c() {
        pauseCount++;
    }
}
