/*
 * Formats and parses timestamps in the JVM default zone using three strict formatters: 14 digits,
 * 12 digits with a two-digit year, and the hyphenated standard form. Parse failures are reported
 * as Long.MAX_VALUE instead of being thrown, and isToday returns false for that value.
 */
package com.zw.common.utils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * Date and time conversions in the system default time zone.
 */
public final class DateTimeUtil {

    /**
     * Strict resolution rejects impossible dates, such as day 31 of a 30-day month, instead of
     * adjusting them.
     */
    private static final DateTimeFormatter COMPACT = strict("uuuuMMddHHmmss");

    /**
     * Two-digit uu years resolve into the range 2000 to 2099.
     */
    private static final DateTimeFormatter SHORT = strict("uuMMddHHmmss");

    private static final DateTimeFormatter STANDARD = strict("uuuu-MM-dd HH:mm:ss");

    private DateTimeUtil() {
    }

    public static String getNowTimeToyymmddhhmmss() {
        return LocalDateTime.now().format(COMPACT);
    }

    /**
     * Formats an epoch-millisecond input with the STANDARD pattern, uuuu-MM-dd HH:mm:ss.
     */
    public static String getTimeStampToyymmddhhmmss(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(STANDARD);
    }

    /**
     * Picks the formatter by shape: exactly 12 digits use SHORT, exactly 14 use COMPACT, and
     * anything else is tried as STANDARD. Null or unparsable input returns Long.MAX_VALUE.
     */
    public static long convertToSecondTimestamp(String time) {
        if (time == null) {
            return Long.MAX_VALUE;
        }
        DateTimeFormatter formatter;
        if (time.matches("\\d{12}")) {
            formatter = SHORT;
        } else if (time.matches("\\d{14}")) {
            formatter = COMPACT;
        } else {
            formatter = STANDARD;
        }
        try {
            return LocalDateTime.parse(time, formatter).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (DateTimeException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Out-of-range seconds, including the Long.MAX_VALUE failure value, throw DateTimeException
     * and count as not today.
     */
    public static boolean isToday(long secondTimestamp) {
        try {
            LocalDate date = Instant.ofEpochSecond(secondTimestamp).atZone(ZoneId.systemDefault()).toLocalDate();
            return date.equals(LocalDate.now());
        } catch (DateTimeException e) {
            return false;
        }
    }

    private static DateTimeFormatter strict(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
    }
}
