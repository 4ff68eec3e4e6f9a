/*
 * Base Netty decoder that frames a byte stream into packets delimited by 0x5B and 0x5D, undoes the
 * escape sequences and checks a CRC-16 before passing each frame to the subclass's decode(ByteBuf,
 * Channel). Incoming bytes build up in an instance buffer across calls. Each pass finds a head and
 * tail marker, copies the bytes between them, unescapes and checks them, and then compacts the
 * buffer so only unread bytes remain. A static encrypt helper applies a keyed XOR stream using
 * parameters from T809PlatformParam.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.CrcUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 策略
 *  		A:寻找头标识 [ 和尾标识 ]
 *  		B:反转义
 *  		C:校验码是否正确
 **/
public abstract class T809BufferDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(T809BufferDecoder.class);

    /**
     * Holds bytes across decode calls, since a frame may arrive split over several reads; after
     * each pass it is replaced by a compact copy of its unread part.
     */
    private ByteBuf buffer = Unpooled.buffer();

    @Override
    protected void decode( ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Copying consumes all of in, so ByteToMessageDecoder sees its input fully read.
        buffer.writeBytes( in);
        // A frame is only attempted while at least 24 bytes are buffered; shorter remnants wait
        // for more data.
        while (buffer.readableBytes() >= 24) {

            // 寻找包头
            final int headTagIndex = findHeadTag( buffer);
            // Both searches advance the reader index, so the tail search starts after the head
            // marker.
            final int tailTagIndex = findTailTag( buffer);
            if (headTagIndex == -1) {
                // 保留未读数据并释放旧buffer
                ByteBuf buff = buffer.slice().copy();
                buffer.release();
                buffer = buff;
                return;
            }

            // Rewinds to the head marker so the frame, or the partial frame kept below, starts at
            // it.
            buffer.readerIndex( headTagIndex);

            if (tailTagIndex == -1) {
                // 保留未读数据并释放旧buffer
                ByteBuf buff = buffer.slice().copy();
                buffer.release();
                buffer = buff;
                return;
            }

            // tailTagIndex points just past 0x5D, so the difference covers both markers; for
            // example, a head at 0 and a tail marker at 29 give a 30-byte frame.
            final ByteBuf deCodeBuf = checkValidity( buffer, tailTagIndex - headTagIndex);

            Object obj = null;
            // A frame that fails the CRC check is consumed and skipped.
            if (deCodeBuf != null) {
                obj = decode( deCodeBuf, ctx.channel());
            }

            if (obj != null) {
                out.add( obj);
            }

            // Drops the bytes already consumed so the buffer does not grow without bound.
            ByteBuf buff = buffer.slice().copy();
            buffer.release();
            buffer = buff;
        }
    }

    private ByteBuf checkValidity( ByteBuf in, int frameLength) {
        byte[] bytes = new byte[frameLength];
        in.readBytes( bytes);
        return getEscapeBytes( bytes);
    }

    /**
     * Each byte is XORed with bits 20 to 27 of a key updated per byte as IA * (key mod M) + IC and
     * cut to 32 bits, and a zero key is treated as 1. The array is changed in place, so running it
     * twice with the same key and parameters restores the input.
     */
    public static byte[] encrypt( long key, byte[] buffer, int size, T809PlatformParam t809PlatformParam) {

        if (key == 0) {
            key = 1;
        }
        int idx = 0;
        while (idx < size) {
            key = ((t809PlatformParam.getIa() * (key % t809PlatformParam.getM()) + t809PlatformParam.getIc()));
            key = key & 0x00000000FFFFFFFFL;
            int i = idx++;
            buffer[i] = (byte) (((key >> 20) & 0x00000000000000FFL) ^ buffer[i]);
        }
        return buffer;
    }

    /**
     * 反转义: 0x5A 0x01 -> 0x5B, 0x5E 0x01 -> 0x5D
     */
    private ByteBuf getEscapeBytes( byte[] bytes) {
        ByteBuf buf = Unpooled.buffer();
        // Index 0 and the last index hold the markers, so only the bytes between them are
        // unescaped and new markers are written around the result.
        int n = bytes.length - 1;
        buf.writeByte( 0x5B);
        for (int i = 1; i < n; i++) {
            switch (bytes[i]) {
                case 0x5a:
                    // A 0x5A followed by 0x01 becomes 0x5B, and a 0x5A followed by any other byte
                    // becomes 0x5A; either way the second byte is skipped, and 0x5E follows the
                    // same rule with 0x5D.
                    if (bytes[i + 1] == 0x01) {
                        buf.writeByte( 0x5B);
                    } else {
                        buf.writeByte( 0x5A);
                    }
                    i++;
                    break;
                case 0x5e:
                    if (bytes[i + 1] == 0x01) {
                        buf.writeByte( 0x5D);
                    } else {
                        buf.writeByte( 0x5E);
                    }
                    i++;
                    break;
                default:
                    buf.writeByte( bytes[i]);
                    break;
            }
        }
        buf.writeByte( 0x5D);
        // checkCode moves the reader index, so it is reset to 0 before the frame is handed on.
        if (!checkCode( buf)) {
            return null;
        }

        buf.readerIndex( 0);
        return buf;
    }

    /**
     * 校验码
     **/
    private boolean checkCode( ByteBuf in) {
        // Skips the 0x5B head marker.
        in.readByte();
        // The last three bytes are the 2-byte CRC and the tail marker; for example, a 30-byte
        // frame leaves 29 bytes after the head, so 26 are checksummed.
        byte[] bytes = new byte[in.readableBytes() - 3];
        in.readBytes( bytes);
        // Masked so that the signed short compares as an unsigned 16-bit value.
        final int checkCode = in.readShort() & 0xffff;
        final int expected = CrcUtil.crc16( bytes);
        if (checkCode == expected) {
            return true;
        } else {
            log.error("校验码错误, 期望:{}, 当前:{}, 消息:{}", String.format( "%04X", expected),
                    String.format( "%04X", checkCode), ConverUtil.getHexBuf( in));
            return false;
        }
    }

    /**
     * Receives an unescaped, CRC-checked frame with the reader index at 0; a null result adds
     * nothing to the output.
     */
    protected abstract Object decode( ByteBuf in, Channel channel);

    /**
     * 寻找包头
     */
    private int findHeadTag( ByteBuf in) {
        // Returns the index of a 0x5B, or of the second one when two are adjacent, and leaves the
        // reader index past the byte that follows.
        while (in.readableBytes() > 0) {
            if (in.readByte() == 0x5b) {
                if (in.readableBytes() > 0 && in.readByte() == 0x5b) {
                    return in.readerIndex() - 1;
                }
                return in.readerIndex() - 2;
            }
        }
        return -1;
    }

    /**
     * 寻找包尾
     */
    private int findTailTag( ByteBuf in) {
        // Returns the index just past the first 0x5D, or -1 after reading to the end.
        while (in.readableBytes() > 0) {
            if (in.readByte() == 0x5d) {
                return in.readerIndex();
            }
        }
        return -1;
    }

}
