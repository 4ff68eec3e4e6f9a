/*
 * As a singleton bean, builds F3ExecutorPool once from the four executor.* properties; every
 * getF3ExecutorPool call returns that same instance.
 */
package com.zw.eureka809.component;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 长期运行任务(推送、kafka消费、补传、redis写入)共用的线程池
 */
@Component
public class F3ExecutorPoolCom {

    private final F3ExecutorPool f3ExecutorPool;

    public F3ExecutorPoolCom(@Value("${executor.core-pool-size}") int corePoolSize,
            @Value("${executor.max-pool-size}") int maxPoolSize,
            @Value("${executor.keep-alive-seconds}") int keepAliveSeconds,
            @Value("${executor.queue-capacity}") int queueCapacity) {
        // None of the @Value placeholders has a default, so a missing property stops startup.
        this.f3ExecutorPool = new F3ExecutorPool(corePoolSize, maxPoolSize, keepAliveSeconds, queueCapacity);
    }

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }
}
