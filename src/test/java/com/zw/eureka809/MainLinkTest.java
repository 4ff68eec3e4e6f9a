/*
 * Plays the upper platform for P13 and P5 with UpperPeer on their configured ports and checks the
 * service's side of the main link. The first test decodes the login body field by field and
 * accepts it. It then drives a heartbeat by firing an idle event into the Netty pipeline and stops
 * the link with command 4099. The second test refuses the login with result 4 and checks that
 * main_status settles at 5 and that exactly one mail is sent.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zw.eureka809.manager.ChannelManager;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Main link login, heartbeat and stop, against an upper platform listening on the platform's port.
 */
class MainLinkTest extends ServiceTestBase {

    @Autowired
    ChannelManager channelManager;

    @Test
    void loginHeartbeatAndStop() throws Exception {
        try (UpperPeer upper = UpperPeer.listen(19013, false, 1301)) {
            assertEquals("success", command(4097, "P13", null));
            upper.accept();
            // The login body holds user 1301, an 8-byte password, a 32-byte address and a 2-byte
            // port. trim removes the NUL or space padding of the text fields.
            ByteBuffer login = upper.await(0x1001).buffer();
            assertEquals(1301, login.getInt());
            byte[] text = new byte[8];
            login.get(text);
            assertEquals("pw13", new String(text, StandardCharsets.US_ASCII).trim());
            text = new byte[32];
            login.get(text);
            assertEquals("127.0.0.1", new String(text, StandardCharsets.US_ASCII).trim());
            // 8023 is the port the service announces in its login, and one of the ports StartTest
            // finds listening.
            assertEquals(8023, login.getShort());

            // Result 0 followed by the 4-byte value 7, the verify_code stored for P13, accepts the
            // login.
            upper.send(0x1002, new byte[] {0, 0, 0, 0, 7});
            awaitColumn("P13", "main_status", 1);
            awaitF3(m -> m.getJSONObject("desc").getIntValue("msgID") == 49161
                    && "P13".equals(m.getJSONObject("desc").getString("t809PlatId")));
            Channel channel = channelManager.getMainChannelInfo("P13").getChannel();
            assertNotNull(channel);

            // the 50 s idle timer fires this event
            channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
            // The service answers the idle event with a 0x1005 frame, and the peer replies with an
            // empty 0x1006.
            upper.await(0x1005);
            upper.send(0x1006, new byte[0]);

            // stop: 0x1003, then the link is closed as a logged-off main link (client status closed)
            assertEquals(1, column("P13", "main_client"));
            assertEquals("success", command(4099, "P13", null));
            assertEquals(1301, upper.await(0x1003).buffer().getInt());
            // closedByService drains any frames still arriving. It is true only when the stream
            // ends or errors before the 20 s read timeout.
            assertTrue(upper.closedByService());
            awaitColumn("P13", "main_client", 0);
            awaitColumn("P13", "main_status", 0);
        }
    }

    @Test
    void refusedLoginKeepsStatusAndMails() throws Exception {
        // Counts the mails already received, so the checks below hold however many mails earlier
        // tests caused.
        int mails = MAIL.getReceivedMessages().length;
        try (UpperPeer upper = UpperPeer.listen(19005, false, 1005)) {
            command(4097, "P5", null);
            upper.accept();
            upper.await(0x1001);
            // The first body byte, 4, refuses the login, and the service closes the socket in
            // response.
            upper.send(0x1002, new byte[] {4, 0, 0, 0, 0});
            assertTrue(upper.closedByService());
        }
        awaitColumn("P5", "main_status", 5);
        assertTrue(MAIL.waitForIncomingEmail(10000, mails + 1));
        // After one more second the status and mail count are read again. They must be unchanged,
        // so no second mail or status change follows within that second.
        Thread.sleep(1000);
        assertEquals(5, column("P5", "main_status"));
        assertEquals(mails + 1, MAIL.getReceivedMessages().length);
    }
}
