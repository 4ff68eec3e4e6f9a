/*
 * Lets static code hand RedisBean writes to the RedisQueue bean. Spring stores the injected queue
 * in a static field at startup, so putRedisBean must not be called before that injection has
 * happened.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;
import com.zw.eureka809.queue.RedisQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 待写入redis的数据,交给RedisQueue由写入线程处理
 */
@Component
public class RedisBeanQueue {

    private static RedisQueue redisQueue;

    @Autowired
    private void init(RedisQueue queue) {
        redisQueue = queue;
    }

    public static void putRedisBean(RedisBean bean) {
        redisQueue.setRedisBean(bean);
    }
}
