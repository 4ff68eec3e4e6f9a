/*
 * Publishes DeviceInstruct records to the configured instruct topic as JSON strings, keyed by
 * platform ID. The constructor builds one KafkaProducer from KafkaConfig when the bean is created;
 * sendToInstruct hands each record to it and returns, and delivery errors are only logged in the
 * callback.
 */
package com.zw.common.kafka.queue;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.kafka.config.KafkaConfig;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 809报文审计记录发送,由KafkaProducer内部缓冲异步发送
 */
@Component
public class KafkaProducerQueue {
    private static final Logger log = LoggerFactory.getLogger(KafkaProducerQueue.class);

    /**
     * KafkaProducer is thread-safe, so this one instance serves all callers of the bean.
     */
    private final KafkaProducer<String, String> producer;

    private final String instructTopic;

    @Autowired
    public KafkaProducerQueue(KafkaConfig kafkaConfig) {
        Properties properties = new Properties();
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaConfig.getBootstrapServers());
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // 网络线程上调用,元数据不可用时最多等待1秒
        properties.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 1000);
        this.producer = new KafkaProducer<>(properties);
        // Read once at construction; later changes to the config bean's topic do not reach this
        // producer.
        this.instructTopic = kafkaConfig.getInstructTopic();
    }

    /**
     * send buffers the record and returns without waiting for delivery. A null instruct throws
     * NullPointerException; with the default partitioner, records sharing a platformId go to the
     * same partition, while a null platformId leaves the partition choice to the partitioner.
     */
    public void sendToInstruct(DeviceInstruct instruct) {
        producer.send(new ProducerRecord<>(instructTopic, instruct.getPlatformId(), JSON.toJSONString(instruct)),
                (metadata, ex) -> {
                    // The callback runs on the producer's I/O thread and ex is null on success, so
                    // only failures are logged.
                    if (ex != null) {
                        log.error("发送809报文记录异常:{}", ex.getMessage());
                    }
                });
    }
}
