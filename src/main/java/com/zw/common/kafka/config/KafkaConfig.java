/*
 * Binds kafka.* properties into a Spring bean and builds consumer Properties from them.
 * buildKafkaProperty combines the shared bootstrap servers with a group ID from the caller, String
 * deserializers and fixed polling settings, and returns a new Properties object on each call.
 */
package com.zw.common.kafka.config;

import java.util.Properties;

import lombok.Data;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "kafka")
public class KafkaConfig {

    private String bootstrapServers;

    /**
     * Created eagerly so nested kafka.consumers.* properties bind into an existing object and
     * getConsumers is non-null unless replaced.
     */
    private Consumers consumers = new Consumers();

    /**
     * 809报文审计记录主题
     */
    private String instructTopic;

    public Properties buildKafkaProperty(String groupId) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // With auto commit off, consumers using these properties must commit offsets themselves,
        // or records are read again after a restart.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // A group with no committed offset starts from the oldest retained record.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Caps each poll at 500 records.
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 500);
        return properties;
    }

    @Data
    public static class Consumers {

        /**
         * 平台消息主题前缀,各平台主题为 前缀-平台ID
         */
        private String platformMessage;
    }
}
