/*
 * Consumes one Kafka topic per platform on its own thread and passes each parsed Message to the
 * platform message handler. The loop runs while PublicVariable allows fetching for the platform,
 * records a fetch timestamp on each pass, and commits offsets after each poll. It turns the
 * platform's send status off when polls stay empty for long or when the T809 outbound queue stays
 * oversized. centerId stays 0 and only feeds logging and the queue check.
 */
package com.zw.eureka809.kafka;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.common.kafka.config.KafkaConfig;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerThread.class);

    private final PlatformMessageHandle handle;
    private final Properties properties;
    private final String topicName;
    private final String plateId;
    private final String runnableName;

    /**
     * 初始化线程，Topic以平台消息主题+平台ID构成。
     * @param kafkaConfig kafka配置信息
     * @param plateId     对应平台ID
     * @param handle      处理器句柄
     * @param runnableName      线程名称 仅用于日志
     */
    public ConsumerThread(KafkaConfig kafkaConfig, String plateId, PlatformMessageHandle handle, String runnableName) {
        this.plateId = plateId;
        this.handle = handle;
        // The topic is the configured platform message topic joined to the platform ID with a
        // hyphen; for a configured topic "pm" and plateId "7" it is "pm-7", so each platform reads
        // its own topic.
        this.topicName = kafkaConfig.getConsumers().getPlatformMessage() + "-" + plateId;
        this.properties = kafkaConfig.buildKafkaProperty("paas_cloud_f3_" + this.topicName);
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        PublicVariable.setGetkafkaStatusWorking(plateId);
        KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(properties);
        kafkaConsumer.subscribe(Collections.singletonList(topicName));
        int centerId = 0;

        Long workCount = 0L;
        // queueCount counts every record that was handled, skipped or failed and is never reset,
        // so after the first 1000 records the queue check in the finally block runs after every
        // later poll, empty ones included.
        int queueCount = 0;
        int emptyCount = 0;
        logger.info("线程:{} 开始消费:{}", runnableName, topicName);

        while (PublicVariable.isAllowGetByPlatformId(plateId)) {
            try {
                PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put(plateId, SystemTimeClock.nowSecondTimestamp());
                ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(50L);
                // Offsets are committed synchronously right after the poll, before any record is
                // handled, so a record whose handling throws is not polled again.
                kafkaConsumer.commitSync();
                if (consumerRecords.isEmpty()) {
                    emptyCount++;
                    // Each empty poll sleeps 3 seconds; from the 11th empty poll in a row (about
                    // 30 seconds of sleeping) every further empty poll turns the send status off,
                    // and the first non-empty poll resets the count.
                    if (emptyCount > 10) {
                        PublicVariable.closeT809SendStatus(plateId);
                    }
                    TimeUnit.SECONDS.sleep(3);
                    continue;
                }
                emptyCount = 0;
                for (ConsumerRecord<String, String> item : consumerRecords) {
                    try {
                        workCount++;
                        logger.info("{}-接收Kafka消息:{}", topicName, item.value());
                        if (StringUtils.isEmpty(item.value()) || "null".equals(item.value())) {
                            logger.info("接收空消息异常，不处理");
                            queueCount++;
                            continue;
                        }
                        Message message = JSON.parseObject(item.value(), Message.class);
                        if (Objects.isNull(message) || Objects.isNull(message.getData()) || Objects.isNull(message.getDesc())) {
                            queueCount++;
                            continue;
                        }
                        handle.handle(message);
                        queueCount++;
                    } catch (Exception e) {
                        logger.error("[{}-{}]kafka-809转发消息异常:{}", topicName, centerId, e.getMessage(), e);
                        queueCount++;
                    }
                }
            } catch (Exception ex) {
                logger.error("[{}]kafka获取消息数据异常:{}", topicName, ex.getMessage(), ex);
            } finally {
                if (queueCount > 1000) {
                    if (checkStopGetMessage(plateId, centerId)) {
                        PublicVariable.closeT809SendStatus(plateId);
                    }

                }
            }
        }
        PublicVariable.closeT809SendStatus(plateId);
        kafkaConsumer.close();
        logger.info("线程:[{}]结束消费:{},当次共获取条[{}]数据", runnableName, topicName, workCount);
    }

    /**
     * Returns true when the T809 queue check reports the queue oversized at all six stages 0 to 5,
     * waiting 200 ms after stage 0, 500 ms after stage 1 and 5 s after each of stages 2 to 5,
     * about 20.7 s in total; the first stage not oversized returns false at once.
     */
    private boolean checkStopGetMessage(String plateId, int centerId) {
        try {
            for (int s = 0; s <= 5; s++) {
                if (!T809MessageQueue.checkQueueOverSize(plateId, centerId, s)) {
                    s = 8;
                    return false;
                }
                switch (s) {
                    case 0:
                        TimeUnit.MILLISECONDS.sleep(200);
                        break;
                    case 1:
                        TimeUnit.MILLISECONDS.sleep(500);
                        break;
                    default:
                        TimeUnit.SECONDS.sleep(5);
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Also reached when a sleep or queue check throws, because the catch falls through to
        // here.
        return true;
    }
}
