/*
 * Sits last in each T809 slave-link server pipeline and hands every decoded T809Message to the
 * shared T809ServerMessageHandler. Exceptions and idle timeouts close the connection. On
 * disconnect it looks up a plate id in T809Manager by the remote address string, and a found id
 * has its branch channel invalidated through the manager's channel manager.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * T809业务处理
 * </p>
 */
public class T809ServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(
            T809ServerHandler.class);

    /**
     * 通道管理
     */
    private T809Manager t809Manager;
    /**
     * 消息处理
     */
    private T809ServerMessageHandler messageHandler;

    /**
     * 构造函数
     *
     * @param t809Manager   通道管理
     * @param messageHandler 消息处理类
     */
    public T809ServerHandler(T809Manager t809Manager,
            T809ServerMessageHandler messageHandler) {
        // Both collaborators are shared beans, but the initializers build a new handler per
        // connection, so the fields are never reassigned after construction.
        this.t809Manager = t809Manager;
        this.messageHandler = messageHandler;
    }

    /**
     * 收到数据信息
     *
     * @param ctx 通道
     * @param msg 消息
     * @throws Exception 发生异常(异常记录日志，关闭连接)
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg)
            throws Exception {
        // The decoder ahead in the pipeline is expected to emit T809Message; any other type throws
        // ClassCastException, which Netty routes to exceptionCaught and so closes the channel. The
        // message is consumed here, not fired further down.
        T809Message message = (T809Message) msg;
        if (Objects.nonNull(message)) {
            messageHandler.handle(ctx, message);
        }
    }

    /**
     * 发生异常
     *
     * @param context 通道
     * @param cause   异常信息
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause)
            throws Exception {
        // StringUtils.contains returns false for a null message, so a cause without one reaches
        // the final branch. The first two branches match fixed disconnect texts and log without
        // the stack trace; every path closes the channel.
        if (StringUtils.contains(cause.getMessage(),
                "\u8fdc\u7a0b\u4e3b\u673a\u5f3a\u8feb\u5173\u95ed\u4e86\u4e00\u4e2a\u73b0\u6709\u7684\u8fde")) {
            logger.error("T809-从链路-Unexpected exception from downstream, cause={}",
                    cause.getMessage());
            context.close();
            return;
        }
        if (StringUtils.contains(cause.getMessage(),
                "Connection reset by peer")) {
            logger.error("T809-从链路-Unexpected exception from downstream, cause={}",
                    cause.getMessage());
            context.close();
            return;
        }
        logger.error("T809-从链路-Unexpected exception from downstream, cause={}",
                cause.getMessage(),
                cause);
        context.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        // This string must match the key T809Manager stored when the link registered, or no plate
        // id is found.
        String remoteAddress = ctx.channel()
                .remoteAddress()
                .toString();
        String plateId = t809Manager.getPlateIdByChannel(remoteAddress);
        logger.error("T809从链路[{}|{}]连接断开",
                remoteAddress, plateId);
        // A blank id means the address was never tied to a plate, so there is nothing to
        // invalidate.
        if (StringUtils.isNotBlank(plateId)) {
            t809Manager.getChannelManager()
                    .invalidateBranchChannel(plateId, 0x09);
        }
    }

    /**
     * 疑似断链处理方法.
     *
     * @param ctx 链路上下文
     * @param evt 事件
     * @throws Exception 异常信息
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
            throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only READER_IDLE closes the channel; other idle states are ignored. Closing triggers
            // channelInactive, which does the plate cleanup.
            if (e.state() == IdleState.READER_IDLE) {
                ctx.channel()
                        .close();
                logger.error(
                        "{}---No data was received for a while ,read time out... ...",
                        ctx.channel()
                                .remoteAddress());
            }
        }
    }

}
