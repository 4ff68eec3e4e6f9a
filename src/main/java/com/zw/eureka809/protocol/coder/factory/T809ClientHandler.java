/*
 * Client-side Netty inbound handler for a platform link. When the channel becomes active it logs
 * in through MainLinkHandler, and it stamps each decoded T809Message with this platform's id
 * before passing it to T809ClientMessageHandler. Any user event sends a heartbeat, and channel
 * loss reports a failure status. setClientMessageHandler must run before the channel is active,
 * because every callback uses the fields it sets.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于netty socket  IO
 **/
public class T809ClientHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger=LoggerFactory.getLogger(T809ClientHandler.class);

    private PlatformInfo entity;

    private MainLinkHandler mainLinkHandler;

    private T809ClientMessageHandler clientMessageHandler;

    /**
     * Returns this so the call can be chained while building the pipeline.
     */
    public T809ClientHandler setClientMessageHandler(T809ClientMessageHandler clientMessageHandler,MainLinkHandler mainLinkHandler,PlatformInfo entity){
        this.clientMessageHandler=clientMessageHandler;
        this.mainLinkHandler=mainLinkHandler;
        this.entity=entity;
        return this;
    }

    // 建立连接业务处理
    @Override
    public void channelActive( ChannelHandlerContext ctx) throws Exception {
       // Propagates activation before logging in over the channel.
       ctx.fireChannelActive();
       mainLinkHandler.login( ctx.channel(), entity);
    }

    // 从网络获取消息，解密后的业务消息
    @Override
    public void channelRead( ChannelHandlerContext ctx, Object msg) {
        try {
            if (Objects.isNull( msg)) {
                return;
            }
            // 业务流程处理
            T809Message message=(T809Message)msg;
            // Overwrites any platform id in the head with this link's platform id.
            message.getMsgHead().setPlatId( entity.getPlatformId());
            clientMessageHandler.handle( ctx,message);

        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so one bad message does not close the
            // channel.
            logger.error("T809客服端异常:{}", ex.getMessage(), ex);
        }
    }

    @Override
    public void exceptionCaught( ChannelHandlerContext context, Throwable cause) throws Exception {
        // Logs the link error with the channel description, then closes the channel.
        ConstantUtil.linkErrorClose( "T809客服端服务器",context.channel().toString(), cause);
        context.close();
    }

    // 收到用户事件时发送心跳
    @Override
    public void userEventTriggered( ChannelHandlerContext ctx, Object evt) throws Exception {
         // Every user event type is handled alike, each sending a heartbeat for this platform.
         mainLinkHandler.heart( ctx.channel(), entity);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Reports status 8 for this platform before propagating the event and closing the channel.
        mainLinkHandler.mainFailStatus( entity.getPlatformId(), 8);
        ctx.fireChannelInactive();
        ctx.channel().close();
    }

}
