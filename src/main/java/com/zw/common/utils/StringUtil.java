/*
 * Fits a string to an exact length. Longer values keep their last len characters ("12345" with 3
 * gives "345"), shorter ones are left-padded with '0' ("7" with 3 gives "007"), and null gives all
 * zeros.
 */
package com.zw.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Fixed-length string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String getStringByLen(String s, int len) {
        String value = s == null ? "" : s;
        if (value.length() > len) {
            return value.substring(value.length() - len);
        }
        return StringUtils.leftPad(value, len, '0');
    }
}
