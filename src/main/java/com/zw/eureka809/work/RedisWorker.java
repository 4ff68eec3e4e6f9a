/*
 * Loops taking RedisBean entries from RedisQueue one at a time and writing each under its key and
 * database index, until the thread is interrupted.
 */
package com.zw.eureka809.work;

import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.domain.RedisBean;
import com.zw.eureka809.queue.RedisQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单线程按顺序将RedisQueue中的数据写入redis,保证较新的流水号不被旧值覆盖
 */
public class RedisWorker implements Runnable {
    private Logger log = LoggerFactory.getLogger(RedisWorker.class);
    private RedisQueue queue;
    private RedisHelper redisHelper;

    public RedisWorker(RedisQueue queue, RedisHelper redisHelper) {
        this.queue = queue;
        this.redisHelper = redisHelper;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                RedisBean bean = queue.getRedisBean();
                redisHelper.set(bean.getKey(), bean.getValue(), bean.getDbIndex());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("REDIS-写入数据出错：{}", e.getMessage(), e);
            }
        }
    }
}
