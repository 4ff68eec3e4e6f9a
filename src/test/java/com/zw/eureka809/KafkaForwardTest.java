/*
 * Runs one ordered scenario on platform P19 over a main link with the 2019 head, accepted by
 * UpperPeer. A command posted before login is resent after it, and positions published to the
 * Kafka topic platform_message-P19 come out as vehicle frames. A stale position is held and sent
 * again on request, a terminal registration goes up, and the scheduled position count is sent.
 * Vehicle frames are read with the offsets of UpperPeer.vehicle: plate 21, colour 1, type 2 and
 * length 4 bytes, so the data begins at byte 28.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.task.QuartScheduledService;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Kafka to the main link, with the queue while the link is down and the 0x1203 reissue; F3
 * commands upward; the timed re-send and position count.
 */
class KafkaForwardTest extends ServiceTestBase {

    @Value("${kafka.bootstrap-servers}")
    String kafkaServers;

    @Autowired
    ReUpGpsInfoManager reUpGpsInfoManager;

    @Autowired
    QuartScheduledService quartScheduledService;

    /**
     * Builds a message in the F3 shape, with msgHead.msgID and a msgBody for a fixed plate and
     * colour 2. The data is serialised with JSON.toJSONString, so a null argument becomes the
     * literal null.
     */
    static JSONObject vehicleMessage(int msgId, int dataType, Object data) {
        return JSON.parseObject("{\"msgHead\":{\"msgID\":" + msgId + "},\"msgBody\":{\"vehicleNo\":\"京E7\","
                + "\"vehicleColor\":2,\"dataType\":" + dataType + ",\"data\":" + JSON.toJSONString(data) + "}}");
    }

    /**
     * Only locationTime follows the argument, formatted as yyyy-MM-dd HH:mm:ss. Every other gps
     * field is fixed, including lon 116000000, which the test later finds in the forwarded frame.
     */
    static JSONObject position(Date time) {
        return JSON.parseObject("{\"gps\":{\"excrypt\":0,\"day\":1,\"month\":1,\"year\":2026,\"hour\":1,\"minute\":1,"
                + "\"second\":1,\"lon\":116000000,\"lat\":39000000,\"vec1\":1,\"vec2\":1,\"vec3\":1,\"direction\":1,"
                + "\"altitude\":1,\"state\":1,\"alarm\":0,\"locationTime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time) + "\"}}");
    }

    @Test
    void forwardsKafkaAndQueuedMessages() throws Exception {
        // while the main link is down a command waits in the queue
        command(4864, "P19", JSON.parseObject("{\"msgHead\":{\"msgID\":4864},\"msgBody\":{\"dataType\":4866,"
                + "\"data\":{\"infoId\":77}}}"));
        // The command is posted before anything listens on 19019, so the main link is down and the
        // queue for P19 holds it as one new entry.
        assertEquals(1, T809MessageQueue.getQueueNewCount("P19"));
        try (UpperPeer main = loginMain("P19", 19019, true, 1901)) {
            // After login the queued command arrives as 0x1300. Its body starts with the 0x1302
            // data type, then a 4-byte length, then the infoId 77 posted above.
            ByteBuffer resent = main.await(0x1300).buffer();
            assertEquals(0x1302, resent.getShort());
            assertEquals(4, resent.getInt());
            assertEquals(77, resent.getInt());

            Properties properties = new Properties();
            properties.put("bootstrap.servers", kafkaServers);
            properties.put("key.serializer", StringSerializer.class.getName());
            properties.put("value.serializer", StringSerializer.class.getName());
            // Closing the producer at the end of this block waits for pending sends, so both
            // records are published before the polling loop below starts.
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties)) {
                JSONObject message = new JSONObject();
                message.put("desc", JSON.parseObject("{\"t809PlatId\":\"P19\",\"msgID\":4608}"));
                message.put("data", vehicleMessage(4608, 4610, position(new Date())));
                producer.send(new ProducerRecord<>("platform_message-P19", message.toJSONString()));
                ByteBuffer gps = BranchLinkTest.vehicleFrame(main, 0x1202).buffer();
                // The data length at offset 24 is 36. The longitude 116000000 sits 8 bytes into
                // the data, which starts at 28.
                assertEquals(36, gps.getInt(24));
                assertEquals(116000000, gps.getInt(28 + 8));

                // a fix older than the login is held and goes out in one 0x1203 batch
                message.put("data", vehicleMessage(4608, 4610, position(new Date(System.currentTimeMillis() - 600000))));
                // Subtracting 600000 ms puts locationTime ten minutes before now, which is earlier
                // than the login made above.
                producer.send(new ProducerRecord<>("platform_message-P19", message.toJSONString()));
            }
            // Polls every 100 ms for up to 20 s until the manager holds reissue data for P19. On
            // timeout it does not fail here; the 0x1203 await below fails instead.
            long end = System.currentTimeMillis() + 20000;
            while (reUpGpsInfoManager.getReInfo("P19") == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // Data type 4611 with no data asks for the held positions. The check that follows
            // reads the first data byte of the 0x1203 frame, which is 1 for the single stale
            // position.
            command(4608, "P19", vehicleMessage(4608, 4611, null));
            ByteBuffer batch = BranchLinkTest.vehicleFrame(main, 0x1203).buffer();
            assertEquals(1, batch.get(28));

            // an F3 command upward: a terminal registration
            command(4608, "P19", vehicleMessage(4608, 4609, JSON.parseObject("{\"producerId\":\"P1\","
                    + "\"terminalModelType\":\"M1\",\"terminalId\":\"T000001\",\"terminalSimcode\":\"13800000000\"}")));
            // 61 is the data length of the 0x1201 frame built from the four terminal fields posted
            // above.
            assertEquals(61, BranchLinkTest.vehicleFrame(main, 0x1201).buffer().getInt(24));

            // the timed position count goes up as 0x9101 on a 2019 main link
            quartScheduledService.sendLocationCount();
            // The count is called directly because the base class turns the hourly schedule off.
            // Its first body int must be at least 2, since two positions went through Kafka above.
            assertTrue(main.await(0x9101).buffer().getInt() >= 2);
        }
    }
}
