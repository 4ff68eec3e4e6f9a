/*
 * Holds Message objects in an unbounded in-memory blocking queue, with producers calling sendMsg
 * and a consumer calling getMsg.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.message.Message;
import com.zw.eureka809.manager.Manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeginQueue extends Manager {
    private Logger log = LoggerFactory.getLogger(FeginQueue.class);

    private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();

    private FeginQueue() {
    }


    /**
     * Waits up to one second and returns null on timeout, so callers must handle null.
     */
    public Message getMsg() throws InterruptedException {
        // 设置超时时间为1秒
        return this.queue.poll(1,TimeUnit.SECONDS);
    }

    public void sendMsg(Message msg) {
        try {
            // Above 8191 pending entries the whole backlog is discarded instead of blocking, so
            // the new message is kept and older ones are lost.
            if(queue.size()>8191){
                this.queue.clear();
            }
            this.queue.put(msg);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("添加F3推送消息异常:{}", e.getMessage(), e);
        }
    }


    @Override
    public void cacheUselessClear() {

    }
}
