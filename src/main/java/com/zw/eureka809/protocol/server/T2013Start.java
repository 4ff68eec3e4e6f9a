/*
 * Once Spring Boot finishes startup, starts a TCP server for the 2013 T809 link. Each accepted
 * socket gets its own encoder, decoder, idle detector and T809ServerHandler, all sharing the
 * injected manager, cache and message handler beans.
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
 * 监听2013链路
 */
@Component
public class T2013Start implements ApplicationRunner {

    @Autowired
    private T809Manager manager;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T809ServerMessageHandler t809ServerMessageHandler;

    /**
     * 2013启动
     *
     * @param applicationArguments 启动参数
     */
    @Override
    public void run(ApplicationArguments applicationArguments) {
        //初始化管道处理对象
        ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // Inbound data flows decoder, idle handler, then T809ServerHandler, so the handler
                // sees decoded messages; the encoder, nearest the head, encodes outbound writes.
                // IdleStateHandler takes reader, writer and all-idle seconds: 0 disables the first
                // two, and all-idle fires after 180 seconds without traffic.
                channel.pipeline()
                        .addLast(new T809DataEncoder(manager, 2, systemCache))
                        .addLast(new T809DataDecoder(manager, 2, 1))
                        .addLast("idleStateHandler",
                                new IdleStateHandler(0,
                                        0,
                                        180))
                        .addLast(new T809ServerHandler(manager, t809ServerMessageHandler));
            }
        };
        //启动2013服务
        TCPServerExecutor tcpServerExecutor = new TCPServerExecutor();
        // Differs from the 2019 runner only in 8023 here and the decoder's third argument, 1.
        tcpServerExecutor.start(8023,
                64,
                64,
                channelInitializer);
    }
}
