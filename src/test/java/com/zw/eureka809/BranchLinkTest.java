/*
 * Drives the branch link end to end against the running service. UpperPeer acts as the upper
 * platform: it logs in on the main link, then dials the branch port. The tests check which
 * downlink frames are passed to F3, which are answered on the main link, and when the service
 * closes the link. The 2013 case covers refusal of early or unknown logins, heartbeat, exchange,
 * photo and video requests, and closing by command 4104. The 2019 case covers per-data-type
 * serials, resending stored frames on 0x9303 and asking for missing serials with 0x1303.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zw.eureka809.component.SystemCache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Branch link, downlink messages, serial gaps and close on command: the upper platform dials
 * 8023/8022 while the main link is up.
 */
class BranchLinkTest extends ServiceTestBase {

    @Autowired
    SystemCache systemCache;

    /**
     * Reads 0x1200 frames on the peer for up to 20 seconds and returns the first whose sub data
     * type matches. The sub type sits at body offset 22, after the 21-byte plate and the colour
     * byte. Frames of other types are skipped.
     */
    static UpperPeer.Frame vehicleFrame(UpperPeer peer, int dataType) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            UpperPeer.Frame frame = peer.await(0x1200);
            // The cast lets types above 0x7FFF, which getShort returns as negative, compare equal.
            if (frame.buffer().getShort(22) == (short) dataType) {
                return frame;
            }
        }
        throw new AssertionError("no data type " + dataType);
    }

    @Test
    void branchLinkOf2013() throws Exception {
        try (UpperPeer main = loginMain("B13", 19113, false, 1113)) {
            try (UpperPeer early = UpperPeer.dial(8023, false, 1113)) {
                early.send(0x9005, new byte[0]);
                assertTrue(early.closedByService(), "a message before 0x9001 closes the link");
            }
            try (UpperPeer stranger = UpperPeer.dial(8023, false, 9999)) {
                stranger.send(0x9001, new byte[] {0, 0, 0, 3});
                assertTrue(stranger.closedByService(), "an unknown centre id is refused");
            }
            try (UpperPeer branch = UpperPeer.dial(8023, false, 1113)) {
                branch.send(0x9001, new byte[] {0, 0, 0, 3});
                // Result byte 0 is a successful branch login, after which the platform's
                // branch_status column must become 1.
                assertEquals(0, branch.await(0x9002).body()[0]);
                awaitColumn("B13", "branch_status", 1);
                branch.send(0x9005, new byte[0]);
                branch.await(0x9006);

                // 0x9207 exchange answer: passed to F3 only, nothing goes back up
                branch.send(0x9200, UpperPeer.vehicle("京C9", 2, 0x9207, new byte[] {0}));
                awaitF3(m -> m.getJSONObject("desc").getIntValue("msgID") == 0x9200
                        && "B13".equals(m.getJSONObject("desc").getString("t809PlatId")));

                // 0x9205 start of exchange: answered by 0x1200/0x1205 on the main link, the next frame there
                branch.send(0x9200, UpperPeer.vehicle("京C9", 2, 0x9205, new byte[] {1}));
                UpperPeer.Frame answer = main.read();
                assertEquals(0x1200, answer.msgId());
                assertEquals("京C9", new String(answer.body(), 0, 21, "GBK").trim());

                // 0x9502 take a photo: passed to the device with its source type and serial
                branch.sn = 40;
                branch.send(0x9500, UpperPeer.vehicle("京C9", 2, 0x9502, new byte[] {1, 2}));
                JSONObject toDevice = awaitF3(m -> m.getJSONObject("desc").getIntValue("msgID") == 0x9500);
                assertEquals(3, toDevice.getJSONObject("desc").getIntValue("sendType"));
                assertEquals(0x9502, toDevice.getJSONObject("desc").getIntValue("sourceDataType"));
                assertEquals(40, toDevice.getJSONObject("desc").getIntValue("sourceMsgSn"));

                // 0x9801 real-time video: passed to the device and answered with the video server
                byte[] video = new byte[2 + 64];
                video[0] = 1;
                branch.send(0x9800, UpperPeer.vehicle("京C9", 2, 0x9801, video));
                awaitF3(m -> m.getJSONObject("desc").getIntValue("msgID") == 0x9800);
                ByteBuffer ack = main.await(0x1800).buffer();
                assertEquals(0x1801, ack.getShort(22));
                // Offset 28 skips plate 21, colour 1, sub type 2 and length 4. Then come the
                // result byte, a 32-byte host and a 2-byte port.
                ack.position(28);
                assertEquals(0, ack.get());
                byte[] host = new byte[32];
                ack.get(host);
                assertEquals("127.0.0.1", new String(host, StandardCharsets.US_ASCII).trim());
                assertEquals(6000, ack.getShort());

                // command 4104 closes the branch link with 0x1008
                command(4104, "B13", null);
                branch.await(0x1008);
                assertTrue(branch.closedByService());
                awaitColumn("B13", "branch_status", 0);
            }
        }
    }

    @Test
    void branchLinkOf2019ResendsAndAsksForGaps() throws Exception {
        try (UpperPeer main = loginMain("B19", 19119, true, 1119);
             UpperPeer branch = UpperPeer.dial(8022, true, 1119)) {
            branch.send(0x9001, new byte[] {0, 0, 0, 3});
            assertEquals(0, branch.await(0x9002).body()[0]);

            // two 0x1205 answers go out, then the upper platform asks for them again with 0x9303
            branch.sn = 1;
            branch.send(0x9200, UpperPeer.vehicle("京D1", 2, 0x9205, new byte[] {1}));
            UpperPeer.Frame first = vehicleFrame(main, 0x1205);
            branch.sn = 2;
            branch.send(0x9200, UpperPeer.vehicle("京D1", 2, 0x9205, new byte[] {1}));
            UpperPeer.Frame second = vehicleFrame(main, 0x1205);
            assertEquals(first.sn() + 1, second.sn());
            // 25 bytes: sub type 0x9303 (2) and data length 19 (4). The 19 bytes are data type
            // 0x1205 (2), count 2 (1), first and last serial (4 each), and the first frame's time
            // (8).
            byte[] resend = ByteBuffer.allocate(25).putShort((short) 0x9303).putInt(19).putShort((short) 0x1205)
                    .put((byte) 2).putInt(first.sn()).putInt(second.sn()).putLong(first.time()).array();
            branch.sn = 7;
            branch.send(0x9300, resend);
            // The resent frames must be the stored ones, with their original body, serial and
            // time.
            assertArrayEquals(first.body(), vehicleFrame(main, 0x1205).body());
            UpperPeer.Frame again = vehicleFrame(main, 0x1205);
            assertEquals(second.sn(), again.sn());
            assertEquals(second.time(), again.time());

            // serials 3 to 5 of 0x9205 never came: 0x1300/0x1303 asks for them
            branch.sn = 6;
            branch.send(0x9200, UpperPeer.vehicle("京D1", 2, 0x9205, new byte[] {1}));
            UpperPeer.Frame ask = main.await(0x1300);
            ByteBuffer body = ask.buffer();
            assertEquals(0x1303, body.getShort());
            assertEquals(19, body.getInt());
            // 0x9205 is above 0x7FFF, so getShort returns it negative and the mask restores 37381.
            assertEquals(0x9205, body.getShort() & 0xFFFF);
            // The count is 3, from 5 - 3 + 1.
            assertEquals(3, body.get());
            assertEquals(3, body.getInt());
            assertEquals(5, body.getInt());
            // The service keeps 6 as the highest serial seen for 0x9205 on B19.
            assertEquals(6, systemCache.getDataTypeMaxMsgSnNotSet("B19", 0x9205).getIntValue("msgSn"));

            // logout of the branch link: answered and closed
            branch.send(0x9003, new byte[] {0, 0, 0, 3});
            branch.await(0x9004);
            assertTrue(branch.closedByService());
            awaitColumn("B19", "branch_status", 0);
        }
    }
}
