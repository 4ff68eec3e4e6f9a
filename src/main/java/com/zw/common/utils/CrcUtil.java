/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, with initial value 0xFFFF and
 * polynomial 0x1021.
 */
package com.zw.common.utils;

/**
 * CRC-16/CCITT-FALSE checksum used by JT/T 809 frames.
 */
public final class CrcUtil {

    private CrcUtil() {
    }

    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Masks the shifted value back to 16 bits after each byte; an empty array returns
            // 0xFFFF unchanged.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
