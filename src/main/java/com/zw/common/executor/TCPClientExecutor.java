/*
 * Opens outbound TCP connections with Netty. start builds a Bootstrap around the caller's channel
 * initializer, connects to the remote host, from a chosen local address when one is given, and
 * returns without waiting for the result. A connection failure reaches only the log; the caller
 * gets no future to observe it.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP客户端,异步连接,所有连接共用一个事件循环组
 */
public class TCPClientExecutor {
    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    /**
     * Static, so its threads serve every instance and every connection; nothing in this class
     * shuts it down.
     */
    private static final NioEventLoopGroup GROUP = new NioEventLoopGroup();

    /**
     * localHost 本地绑定地址,为空时由系统选择
     */
    public void start(String host, Integer port, ChannelInitializer<SocketChannel> initializer, String localHost)
            throws Exception {
        // Connect attempts give up after 10000 ms; the initializer sets up the pipeline of each
        // new channel.
        Bootstrap bootstrap = new Bootstrap().group(GROUP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .handler(initializer);
        // A null port throws NullPointerException when unboxed here; when a local host is given,
        // port 0 lets the system pick the local port.
        InetSocketAddress remote = new InetSocketAddress(host, port);
        (StringUtils.isBlank(localHost) ? bootstrap.connect(remote)
                : bootstrap.connect(remote, new InetSocketAddress(localHost, 0)))
                .addListener((ChannelFutureListener) future -> {
                    // Only failures are logged, with the cause's message.
                    if (!future.isSuccess()) {
                        log.error("连接{}:{}失败:{}", host, port, future.cause().getMessage());
                    }
                });
    }
}
