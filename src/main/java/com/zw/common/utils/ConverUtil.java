/*
 * Renders a buffer as uppercase hex for logs.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * Hex rendering of buffers for logging.
 */
public final class ConverUtil {

    private ConverUtil() {
    }

    public static String getHexBuf(ByteBuf buf) {
        // Dumps from index 0 to the writer index regardless of the reader index, so the whole
        // frame prints even after it has been read.
        return ByteBufUtil.hexDump(buf, 0, buf.writerIndex()).toUpperCase();
    }
}
