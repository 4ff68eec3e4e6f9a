/*
 * Runs T809DataEncoder and T809DataDecoder inside EmbeddedChannel pipelines that share the
 * service's own manager and cache. Tests encode messages as the main link would, or feed raw
 * frames as the branch link would, then check the bytes and objects that come out, with UpperPeer
 * parsing and building wire frames. They cover a position round trip, a video replay request, the
 * daily position count, and the body cipher with its Kafka audit records. They also cover 2019
 * time and per-data-type serials, serials recovered from Redis, and dropping frames with a bad CRC
 * or a bad escape.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.domain.t809.body.module.GpsInfoReq;
import com.zw.common.domain.t809.body.module.VideoInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import redis.clients.jedis.Jedis;

/**
 * The codec as the pipelines join it: frames out on the main link, frames in on the branch link
 * (decoding, serials, the body cipher, audit records).
 */
class CodecTest extends ServiceTestBase {

    @Autowired
    T809Manager t809Manager;

    @Autowired
    SystemCache systemCache;

    @Autowired
    MsgUtil msgUtil;

    @Value("${kafka.bootstrap-servers}")
    String kafkaServers;

    /**
     * Setting the platform id on the head lets the encoder find the platform without the channel
     * lookups. One message gives one outbound buffer, which is copied and released.
     */
    byte[] encode(String platformId, T809Message message) {
        EmbeddedChannel main = new EmbeddedChannel(new T809DataEncoder(t809Manager, 1, systemCache));
        message.getMsgHead().setPlatId(platformId);
        main.writeOutbound(message);
        ByteBuf out = main.readOutbound();
        byte[] wire = ByteBufUtil.getBytes(out);
        out.release();
        return wire;
    }

    /**
     * Registers the embedded channel's remote address under the platform id before any frame
     * arrives. All frames go in as one buffer, so the decoder must split them itself.
     */
    List<Object> decode(String platformId, int protocolType, byte[]... wire) {
        EmbeddedChannel branch = new EmbeddedChannel(new T809DataDecoder(t809Manager, 2, protocolType));
        t809Manager.setPlateChannel(branch.remoteAddress().toString(), platformId);
        branch.writeInbound(Unpooled.wrappedBuffer(wire));
        return Arrays.asList(branch.inboundMessages().toArray());
    }

    /**
     * Builds a 0x1200 message with sub type 0x1202 for one vehicle of colour 2, with fixed GPS
     * fields and the given longitude and latitude.
     */
    T809Message position(String plate, int lon, int lat) {
        JSONObject gps = JSON.parseObject("{\"excrypt\":0,\"day\":12,\"month\":12,\"year\":2026,\"hour\":8,\"minute\":30,"
                + "\"second\":5,\"vec1\":60,\"vec2\":58,\"vec3\":12000,\"direction\":90,\"altitude\":30,\"state\":3,\"alarm\":0}");
        gps.put("lon", lon);
        gps.put("lat", lat);
        MainVehicleInfo info = new MainVehicleInfo();
        info.setVehicleNo(plate);
        info.setVehicleColor(2);
        info.setDataType(0x1202);
        JSONObject data = new JSONObject();
        data.put("gps", gps);
        info.setData(data);
        return msgUtil.getT809Message(0x1200, info);
    }

    @Test
    void positionGoesOutAndComesBackWithItsFields() {
        UpperPeer.Frame frame = UpperPeer.parseWire(encode("P13", position("京A12345", 116397128, 39916527)), false);
        assertEquals(0x1200, frame.msgId());
        assertEquals(1301, frame.centerId());
        // A 64-byte body: plate 21, colour 1, sub type 2, data length 4 and 36 bytes of position
        // data.
        assertEquals(21 + 1 + 2 + 4 + 36, frame.body().length);
        // the same body as a 0x9200/0x9202 from the upper platform
        byte[] body = frame.body();
        // Bytes 22 and 23 hold the sub type. Turning 0x1202 into 0x9202 lets the same position
        // bytes decode as a downlink 0x9200 frame.
        body[23] = 0x02;
        body[22] = (byte) 0x92;
        List<Object> in = decode("P13", 1, UpperPeer.frame(0x9200, 1, 1301, body, false));
        BranchVehicleInfo info = (BranchVehicleInfo) ((T809Message) in.get(0)).getMsgBody();
        assertEquals("京A12345", info.getVehicleNo());
        assertEquals(2, info.getVehicleColor());
        GpsInfoReq req = (GpsInfoReq) info.getData();
        assertEquals(116397128, req.getGps().getLon());
        assertEquals(39916527, req.getGps().getLat());
        assertEquals(12000, req.getGps().getVec3());
        assertEquals(3, req.getGps().getState());
    }

    @Test
    void replayRequestWithTimestampsDecodesEveryField() {
        byte[] code = "A".repeat(64).getBytes(StandardCharsets.US_ASCII);
        // 92 bytes: a leading byte 1, then start time, end time and alarm type 2 as 8 bytes each,
        // then three single bytes 1, 1, 2 and a 64-byte code. memType is expected to be 2, the
        // only one of those three bytes holding 2.
        byte[] data = ByteBuffer.allocate(1 + 8 + 8 + 8 + 3 + 64).put((byte) 1).putLong(1765500000L)
                .putLong(1765503600L).putLong(2L).put((byte) 1).put((byte) 1).put((byte) 2).put(code).array();
        List<Object> in = decode("P13", 1, UpperPeer.frame(0x9900, 1, 1301, UpperPeer.vehicle("京A1", 2, 0x9902, data), false));
        VideoInfo video = (VideoInfo) ((BranchVehicleInfo) ((T809Message) in.get(0)).getMsgBody()).getData();
        assertEquals(1765500000L, video.getStartTime());
        assertEquals(1765503600L, video.getEndTime());
        assertEquals(2L, video.getAlarmType());
        assertEquals(2, video.getMemType());
        assertEquals("A".repeat(64), video.getAuthorizeCode());
    }

    @Test
    void positionCountStartsAgainOnANewDay() {
        // A count begun two days ago with 100 entries must be replaced by the next position, not
        // added to. The result is count 1 and a begin time of today.
        JSONObject earlier = new JSONObject();
        earlier.put("beginTime", System.currentTimeMillis() / 1000 - 2 * 86400);
        earlier.put("count", 100);
        SystemCache.LOCATION_COUNT_MAP.put("P13", earlier);
        encode("P13", position("京A1", 1, 2));
        JSONObject count = SystemCache.LOCATION_COUNT_MAP.get("P13");
        assertEquals(1, count.getIntValue("count"));
        assertTrue(DateTimeUtil.isToday(count.getLongValue("beginTime")));
    }

    @Test
    void cipheredBodyDiffersOnTheWireAndDecodesEqual() throws Exception {
        TotalSendBreak total = new TotalSendBreak();
        total.setTotal(345);
        total.setStartTime(1765500000L);
        total.setEndTime(1765503600L);
        // PC frames carry centre id 1003 with the cipher flag set, and P13 frames carry 1301
        // unciphered. The same TotalSendBreak must therefore give different body bytes.
        byte[] ciphered = encode("PC", msgUtil.getT809Message(0x9101, 1003, total));
        UpperPeer.Frame frame = UpperPeer.parseWire(ciphered, false);
        assertEquals(1, frame.encryptFlag());
        UpperPeer.Frame plain = UpperPeer.parseWire(encode("P13", msgUtil.getT809Message(0x9101, 1301, total)), false);
        assertEquals(0, plain.encryptFlag());
        assertFalse(Arrays.equals(plain.body(), frame.body()));

        T809Message in = (T809Message) decode("PC", 1, ciphered).get(0);
        // Decoding the ciphered frame must restore the original fields exactly, compared as JSON.
        assertEquals(JSON.toJSONString(total), JSON.toJSONString(in.getMsgBody()));

        // every frame, out and in, is recorded on the instruct topic
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaServers);
        properties.put("group.id", "codec-test");
        properties.put("auto.offset.reset", "earliest");
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
            consumer.subscribe(List.of("t809_instruct"));
            int up = 0;
            int down = 0;
            long end = System.currentTimeMillis() + 20000;
            while ((up == 0 || down == 0) && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    JSONObject instruct = JSON.parseObject(record.value());
                    if ("PC".equals(instruct.getString("platformId")) && instruct.getIntValue("msgId") == 0x9101) {
                        up += instruct.getIntValue("isUp");
                        down += 1 - instruct.getIntValue("isUp");
                        // Records hold the uppercase hex of the escaped frame, so they begin with
                        // the 5B start mark.
                        assertTrue(instruct.getString("instruct").startsWith("5B"));
                    }
                }
            }
            assertEquals(1, up);
            assertEquals(1, down);
        }
    }

    @Test
    void framesOf2019CarryTimeAndASerialPerDataType() {
        // In seconds, the unit of the 8-byte time in the 2019 header.
        long now = System.currentTimeMillis() / 1000;
        UpperPeer.Frame first = UpperPeer.parseWire(encode("P19", position("京B1", 1, 2)), true);
        // A heartbeat between the two positions must not advance the 0x1202 serial.
        UpperPeer.Frame heartbeat = UpperPeer.parseWire(encode("P19", msgUtil.getT809Message(0x1005, 1901)), true);
        UpperPeer.Frame second = UpperPeer.parseWire(encode("P19", position("京B1", 3, 4)), true);
        assertTrue(Math.abs(first.time() - now) < 10);
        assertEquals(0x1005, heartbeat.msgId());
        assertEquals(first.sn() + 1, second.sn());
        assertEquals(second.sn(), systemCache.getDataTypeMaxMsgSnNotSet("P19", 0x1202).getIntValue("msgSn"));
    }

    @Test
    void serialsGoOnFromRedisWhenTheMemoryCacheIsLost() throws Exception {
        int sn = UpperPeer.parseWire(encode("P19", position("京B2", 1, 2)), true).sn();
        // 0x1202 is appended as decimal, giving the key suffix 4610 in Redis database 5.
        String key = "superior_809_platform_msgsn:P19:" + 0x1202;
        long end = System.currentTimeMillis() + 10000;
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(5);
            // The Redis copy may lag behind the memory cache, so the test polls for up to 10
            // seconds until it holds this serial.
            while (System.currentTimeMillis() < end
                    && (jedis.get(key) == null || JSON.parseObject(jedis.get(key)).getIntValue("msgSn") != sn)) {
                Thread.sleep(100);
            }
        }
        // With the in-memory entry gone, the next serial must continue from the Redis value as sn
        // + 1 rather than start again.
        SystemCache.T809_DATA_TYPE_MSG_SN_MAP.remove("P19");
        assertEquals(sn + 1, UpperPeer.parseWire(encode("P19", position("京B2", 1, 2)), true).sn());
    }

    @Test
    void badFramesAreDroppedAndTheNextStillDecodes() {
        // This serial 3 heartbeat is the only frame expected to come through.
        byte[] good = UpperPeer.frame(0x9005, 3, 1301, new byte[0], false);
        byte[] badCrc = UpperPeer.frame(0x9001, 1, 1301, new byte[] {0, 0, 0, 7}, false);
        // Changes a byte four from the end, so the frame no longer matches its CRC.
        badCrc[badCrc.length - 4] = 8;
        // the escape 5E 02 of a 0x5E body byte broken into 5E 01
        byte[] brokenEscape = UpperPeer.frame(0x9001, 2, 1301, new byte[] {0, 0, 0x5E, 7}, false);
        // hexDump is lowercase. Half the hex index is the byte offset of 5E, and the byte after it
        // is the escape code 02. Setting it to 01 makes it unescape to 0x5D instead of 0x5E.
        brokenEscape[ByteBufUtil.hexDump(brokenEscape).indexOf("5e0207") / 2 + 1] = 0x01;
        List<Object> in = decode("P13", 1, badCrc, brokenEscape, good);
        assertEquals(1, in.size());
        assertEquals(0x9005, ((T809Message) in.get(0)).getMsgHead().getMsgID());
        // An empty heartbeat body decodes to a null body.
        assertNull(((T809Message) in.get(0)).getMsgBody());
    }
}
