/*
 * Starts a Netty TCP server. Each call creates its own boss and worker event loop groups with the
 * given thread counts, binds the port, waits for the bind to finish, then returns while the groups
 * keep serving.
 */
package com.zw.common.executor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP服务端,绑定端口后即返回
 */
public class TCPServerExecutor {
    private static final Logger log = LoggerFactory.getLogger(TCPServerExecutor.class);

    public void start(int port, int bossThreads, int workerThreads, ChannelInitializer<SocketChannel> initializer) {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(new NioEventLoopGroup(bossThreads), new NioEventLoopGroup(workerThreads))
                .channel(NioServerSocketChannel.class)
                .childHandler(initializer);
        // syncUninterruptibly rethrows a bind failure, such as a port already in use, so the
        // success log runs only after a successful bind.
        bootstrap.bind(port).syncUninterruptibly();
        log.info("TCP服务端口:{} 监听成功", port);
    }
}
