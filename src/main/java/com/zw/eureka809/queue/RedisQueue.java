/*
 * Buffers RedisBean objects in an unbounded in-memory blocking queue; setRedisBean adds them and
 * getRedisBean removes them in arrival order.
 */
package com.zw.eureka809.queue;

import com.zw.common.redis.domain.RedisBean;
import com.zw.eureka809.manager.Manager;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisQueue extends Manager {
    private Logger log = LoggerFactory.getLogger(RedisQueue.class);
    private LinkedBlockingQueue<RedisBean> queue = new LinkedBlockingQueue<>();

    private RedisQueue() {
    }



    public RedisBean getRedisBean() throws InterruptedException {
        //阻塞直到有数据
        return queue.take();
    }

    public void setRedisBean(RedisBean redisBean) {
        try {
            // At 1048576 or more pending beans the queue is emptied before adding, which drops the
            // backlog rather than blocking the producer.
            if(queue.size()>1048575){
                this.queue.clear();
            }
            this.queue.put(redisBean);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption after
                // it is logged.
                Thread.currentThread().interrupt();
            }
            log.error("添加redis写入数据异常:{}", e.getMessage(), e);
        }
    }

    @Override
    public void cacheUselessClear() {

    }

}
