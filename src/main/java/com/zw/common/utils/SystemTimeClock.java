package com.zw.common.utils;

/**
 * Current time in epoch seconds.
 */
public final class SystemTimeClock {

    private SystemTimeClock() {
    }

    public static long nowSecondTimestamp() {
        // Integer division truncates, e.g. 1999 ms -> 1 s.
        return System.currentTimeMillis() / 1000;
    }
}
