/*
 * Reads and writes fixed-width JT/T 809 fields on Netty buffers and byte arrays. Each reader
 * advances the buffer's reader index by exactly the field width, and the string readers do so even
 * when they stop at a zero byte. Writers produce fixed-length arrays through two padding rules.
 * fitBack keeps the start of the value and pads or cuts at the end, while fitFront keeps the end
 * and pads or cuts at the front. Null strings become empty arrays before padding, so they yield
 * all-zero fields.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Big-endian field readers and writers for JT/T 809 message bodies.
 */
public final class CoderUtil {

    private static final Charset GBK = Charset.forName("GBK");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CoderUtil() {
    }

    /**
     * Unsigned, so a byte 0xFF reads as 255 rather than -1.
     */
    public static Integer getByte(ByteBuf in) {
        return (int) in.readUnsignedByte();
    }

    public static Integer getShort(ByteBuf in) {
        return in.readUnsignedShort();
    }

    /**
     * Signed 32-bit, so values from 0x80000000 upward come back negative.
     */
    public static Integer getInt(ByteBuf in) {
        return in.readInt();
    }

    public static Long getLong(ByteBuf in) {
        return in.readLong();
    }

    /**
     * Reads 7 bytes: a 2-byte year, then one byte each for month, day, hour, minute and second.
     * These are interpreted in the JVM default zone and returned as epoch seconds. An impossible
     * value such as month 0 makes LocalDateTime.of throw DateTimeException.
     */
    public static Long getTime(ByteBuf in) {
        int year = in.readUnsignedShort();
        int month = in.readUnsignedByte();
        int day = in.readUnsignedByte();
        int hour = in.readUnsignedByte();
        int minute = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        return LocalDateTime.of(year, month, day, hour, minute, second)
            .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    public static String getGBKString(ByteBuf in, int len) {
        return readString(in, len, GBK);
    }

    public static String getASCIIString(ByteBuf in, int len) {
        return readString(in, len, StandardCharsets.US_ASCII);
    }

    /**
     * Both BCD readers give two hex digits per byte, so bytes 0x12 0x34 read as "1234". The len
     * argument is a byte count, not a digit count.
     */
    public static String getBCDDate(ByteBuf in, int len) {
        return readNibbles(in, len);
    }

    public static String getBcdString(ByteBuf in, int len) {
        return readNibbles(in, len);
    }

    public static byte[] stringToBcd(String s) {
        if (s == null) {
            return new byte[0];
        }
        // An odd digit count gets a leading zero so that each byte holds two digits: "123" becomes
        // "0123" and then bytes 0x01 0x23.
        String digits = s.length() % 2 == 0 ? s : "0" + s;
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a non-hex character, and clamping with Math.max turns
            // that into nibble 0.
            int high = Math.max(Character.digit(digits.charAt(2 * i), 16), 0);
            int low = Math.max(Character.digit(digits.charAt(2 * i + 1), 16), 0);
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    public static byte[] stringToBcd(String s, int len) {
        // Right-aligned: "123" with len 3 gives 0x00 0x01 0x23, and a longer value keeps only its
        // last len bytes.
        return fitFront(stringToBcd(s), len);
    }

    public static byte[] GBKStringToBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(GBK);
    }

    public static byte[] GBKStringToBytesByLen(String s, int len) {
        // Left-aligned: the GBK bytes are cut at len or followed by zero bytes up to len.
        return fitBack(GBKStringToBytes(s), len);
    }

    public static byte[] GBKVehicleNoToBytes(String no) {
        // Vehicle numbers always occupy a 21-byte GBK field.
        return GBKStringToBytesByLen(no, 21);
    }

    public static byte[] ASCIIToBytesByLen(String s, int len) {
        return fitBack(asciiBytes(s), len);
    }

    /**
     * Uses the same right alignment as stringToBcd(s, len), so ASCII "12" with len 4 gives 0x00
     * 0x00 0x31 0x32.
     */
    public static byte[] asciiPreBytesByLen(String s, int len) {
        return fitFront(asciiBytes(s), len);
    }

    public static String getStringByBytes(byte[] b) {
        return b == null ? "" : new String(b, GBK);
    }

    /**
     * All len bytes are consumed even when the text ends early, which keeps the reader index at
     * the start of the next field.
     */
    private static String readString(ByteBuf in, int len, Charset charset) {
        byte[] bytes = new byte[len];
        in.readBytes(bytes);
        int end = 0;
        // Text ends at the first zero byte, so trailing zero padding is ignored, and remaining
        // whitespace is then trimmed.
        while (end < len && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, charset).trim();
    }

    private static String readNibbles(ByteBuf in, int len) {
        char[] chars = new char[len * 2];
        for (int i = 0; i < len; i++) {
            int b = in.readUnsignedByte();
            // The high nibble comes first, and HEX holds uppercase digits, so byte 0xAB renders as
            // "AB".
            chars[2 * i] = HEX[b >> 4];
            chars[2 * i + 1] = HEX[b & 0x0F];
        }
        return new String(chars);
    }

    private static byte[] asciiBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] fitBack(byte[] src, int len) {
        byte[] result = new byte[len];
        System.arraycopy(src, 0, result, 0, Math.min(src.length, len));
        return result;
    }

    /**
     * When src.length >= len, only the last len bytes are kept; shorter input is copied to the end
     * of a zero-filled array.
     */
    private static byte[] fitFront(byte[] src, int len) {
        byte[] result = new byte[len];
        if (src.length >= len) {
            System.arraycopy(src, src.length - len, result, 0, len);
        } else {
            System.arraycopy(src, 0, result, len - src.length, src.length);
        }
        return result;
    }
}
