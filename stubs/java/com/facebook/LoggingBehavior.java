// Stand-in for the Facebook SDK 3.x: the kinds of SDK logging that Settings switches on and off.
package com.facebook;

public enum LoggingBehavior {
    CACHE, INCLUDE_ACCESS_TOKENS, INCLUDE_RAW_RESPONSES, REQUESTS
}
