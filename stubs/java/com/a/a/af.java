// Stand-in for the Adjust SDK's log level enum (obfuscated name com.a.a.af), only the levels the
// app uses.
package com.a.a;

public enum af {
    VERBOSE,
    ERROR,
    ASSERT
}
