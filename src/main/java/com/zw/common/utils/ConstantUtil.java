/*
 * Logs a channel error at error level, including the stack trace only for unexpected exceptions.
 */
package com.zw.common.utils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of link (channel) errors.
 */
public final class ConstantUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstantUtil.class);

    private ConstantUtil() {
    }

    public static void linkErrorClose(String linkName, String channel, Throwable cause) {
        String message = cause == null ? null : cause.getMessage();
        // I/O failures, a null cause and peer resets are treated as routine disconnects, so only
        // the message is logged.
        if (cause == null || cause instanceof IOException
            || (message != null && message.contains("Connection reset by peer"))) {
            LOGGER.error("{}-{} 连接异常:{}", linkName, channel, message);
        } else {
            // The extra Throwable after the three placeholders makes SLF4J print its stack trace.
            LOGGER.error("{}-{} 连接异常:{}", linkName, channel, message, cause);
        }
    }
}
