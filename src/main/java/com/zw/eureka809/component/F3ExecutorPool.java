/*
 * A thread pool with a bounded queue that keeps a name for every task given through
 * executeRunnable or submitRunnable until the task finishes, so getExecutors can show what is
 * still queued or running. Each task is keyed by the exact Runnable the pool executes, which lets
 * afterExecute find and drop it.
 */
package com.zw.eureka809.component;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F3ExecutorPool extends ThreadPoolExecutor {

    private Map<Runnable, ExecutorStatus> runnableMap;

    /**
     * Static counter shared by all pool instances. executeRunnable adds one, and afterExecute
     * subtracts one for each finished task, including tasks from submitRunnable.
     */
    public static int threadIndex = 0;

    private Logger log = LoggerFactory.getLogger(F3ExecutorPool.class);

    public F3ExecutorPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueCapacity) {
        // keepAliveTime is in seconds, and queueCapacity limits how many tasks can wait once the
        // core threads are busy.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueCapacity));
        runnableMap = new ConcurrentHashMap<>();
    }

    public void executeRunnable(String name, Runnable r) {
        // The task is recorded before execute, so a very short task cannot finish before the put.
        runnableMap.put(r, new ExecutorStatus(name, "alive", null));
        execute(r);
        threadIndex++;
        // The map size counts unfinished tasks, queued ones included. With a core size of 2, the
        // third task that is still outstanding triggers the longer message.
        if (runnableMap.size() > super.getCorePoolSize()) {
            log.info("线程:{},当前线程总数:{},队列编号:{};当前创建的线程数超过核心线程:{}", name, runnableMap.size(), threadIndex, super.getCorePoolSize());
        } else {
            log.info("线程:{},当前线程总数:{},队列编号:{}", name, runnableMap.size(), threadIndex);
        }
    }

    public void submitRunnable(String name, Runnable r) {
        // The task is wrapped as submit does and the wrapper, which afterExecute receives, is
        // recorded before it runs. The counter is not incremented.
        RunnableFuture<Void> task = newTaskFor(r, null);
        runnableMap.put(task, new ExecutorStatus(name, "alive", null));
        execute(task);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        threadIndex--;
        // The count is read before the removal, so it still includes the task that just finished.
        log.info("线程:{}销毁,当前线程总数:{}", runnableMap.get(r) == null ? "未知线程" : runnableMap.get(r).name, runnableMap.size());
        runnableMap.remove(r);
    }

    public Collection<ExecutorStatus> getExecutors() {
        // Returns the map's live values view, which changes as tasks are added and finish.
        return runnableMap.values();
    }

    /**
     * Name record for one task. The callers here always set status to alive and throwable to null,
     * and Lombok generates the accessors.
     */
    @Data
    class ExecutorStatus {
        private String name;
        private String status;
        private String throwable;

        public ExecutorStatus(String name, String status, String throwable) {
            this.name = name;
            this.status = status;
            this.throwable = throwable;
        }
    }
}
