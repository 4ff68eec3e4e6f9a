/*
 * Keeps one in-memory FIFO queue of T809Message per platform id in a static map, plus a global
 * counter of all pending messages. sendMsg appends a message and increments the counter. getMsg
 * polls a message and decrements the counter. invalidateMessageByPlatformId drops a platform's
 * queue and subtracts its size. isAllowGetKafka and checkQueueOverSize read the counter and the
 * per-platform size, so callers can stop pulling new data when backlogs grow.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.t809.T809Message;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *  809消息队列缓存
 *  将kafka拉取的消息缓存至内存队列后再进行消费发送
 * </pre>
 */
public class T809MessageQueue {

    private static Logger log = LoggerFactory.getLogger(T809MessageQueue.class);
    /**
     * sendMsg creates queues lazily; readers asking for an unknown id get a throwaway empty queue
     * that is never stored.
     */
    private static Map<String,LinkedBlockingQueue<T809Message>> MESSAGE_QUEUE = new ConcurrentHashMap();
    //系统最大消息累积条数
    private static final int systemMaxCount = 20000;
    //单个平台最大累积消息条数
    private static final int maxCount = 2000;
    //单个平台限制累积条数
    private static final int minCount = 500;

    /**
     * Running total across all platform queues, adjusted on each add, each successful poll and
     * each platform removal.
     */
    private static AtomicInteger queueSize = new java.util.concurrent.atomic.AtomicInteger(0);
    
    private T809MessageQueue() {
    }

    /**
     * 获取指定平台的订阅记录存储信息
     * @param platId             平台id
     * @return
     * @throws InterruptedException
     */
    public static T809Message getMsg(String platId) throws InterruptedException {
        //设置超时时间为1秒
        T809Message t809Message =  MESSAGE_QUEUE.getOrDefault(platId,new LinkedBlockingQueue<T809Message>()).poll(1, TimeUnit.SECONDS);
        // A timeout yields null, which must not lower the global count.
        if(Objects.nonNull(t809Message)) {
            queueSize.decrementAndGet();
        }
        return t809Message;
    }

     /**
     * 添加指定格式的订阅信息存储至队列
     * @param msg            消息
     */
    public static synchronized void sendMsg(T809Message msg) {
        try {
            String plateId = msg.getMsgHead().getPlatId();
            LinkedBlockingQueue queue = MESSAGE_QUEUE.getOrDefault(plateId,new LinkedBlockingQueue<T809Message>());
            queue.put(msg);
            // The map entry is written after the put so that a platform's first message stores its
            // newly created queue; because the method is synchronized, two first messages cannot
            // create separate queues.
            MESSAGE_QUEUE.put(plateId,queue);
            queueSize.incrementAndGet();
        } catch (Exception ex) {
            log.error("添加809缓存消息异常:{}", ex.getMessage(), ex);
        }

    }

    //获取最新的队列数量信息
    public static Integer getQueueNewCount(String plateId) {
        return MESSAGE_QUEUE.getOrDefault(plateId, new LinkedBlockingQueue<T809Message>()).size();
    }


    /**
     * 判断消息容器是否超标
     * @param centerId
     * @return
     */
    public static boolean checkQueueOverSize(String plateId,Integer centerId,int index){
        if(!T809MessageQueue.isAllowGetKafka(plateId)){
            int platCount = T809MessageQueue.getQueueNewCount(plateId);
            log.error("平台:{}|{} ,index:{},内部缓存数据已超限({}|{})，暂停获取数据", plateId,centerId,index,queueSize.get(),platCount);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    //是否允许从kafka拉取数据
    public static boolean isAllowGetKafka(String plateId){
        if(queueSize.get()>=systemMaxCount){
            return Boolean.FALSE;
        }
        int platCount = T809MessageQueue.getQueueNewCount(plateId);
        // Example: with 19999 pending overall, a platform holding 500 may still pull but one
        // holding 501 may not; at 20000 overall no platform may pull.
        return platCount<=minCount;
    }


    //当平台关闭后，清空缓存队列
    public static synchronized void invalidateMessageByPlatformId(String platformId){
        int platCount = T809MessageQueue.getQueueNewCount(platformId);
        LinkedBlockingQueue<T809Message> removed = MESSAGE_QUEUE.remove(platformId);
        if (Objects.nonNull(removed)) {
            // 同步扣减系统累积条数
            queueSize.addAndGet(-removed.size());
        }
        log.error("平台:{} 关闭转发服务，清除内部缓存数据：{} 条,系统待处理:{}", platformId,platCount, queueSize.get());
    }




}
