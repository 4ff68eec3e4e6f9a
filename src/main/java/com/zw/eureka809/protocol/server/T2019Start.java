/*
 * Once Spring Boot finishes startup, starts a TCP server for the 2019 T809 link, building a fresh
 * pipeline per accepted socket that shares the injected manager, cache and message handler beans.
 */
package com.zw.eureka809.protocol.server;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.protocol.coder.factory.T809ServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 监听2019链路
 */
@Component
public class T2019Start implements ApplicationRunner {

    @Autowired
    private T809Manager manager;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T809ServerMessageHandler t809ServerMessageHandler;

    @Override
    public void run(ApplicationArguments applicationArguments) {
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // Same layout as the 2013 runner: encoder nearest the head for outbound writes,
                // then decoder, idle handler and T809ServerHandler for inbound data. The decoder
                // here takes 100 as its third argument where the 2013 runner passes 1; all-idle
                // still fires after 180 seconds.
                channel.pipeline()
                        .addLast(new T809DataEncoder(manager, 2, systemCache))
                        .addLast(new T809DataDecoder(manager, 2, 100))
                        .addLast("idleStateHandler",
                                new IdleStateHandler(0,
                                        0,
                                        180))
                        .addLast(new T809ServerHandler(manager, t809ServerMessageHandler));
            }
        };
        TCPServerExecutor tcpServerExecutor = new TCPServerExecutor();
        // 8022 separates this server from the 2013 one started with 8023; the two runners start
        // independently, each with its own executor.
        tcpServerExecutor.start(8022,
                64,
                64,
                channelInitializer);
    }
}
