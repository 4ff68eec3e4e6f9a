/*
 * Drives the service's open and close commands for platform P0 through the shared base class. It
 * then checks the status columns in the database, the status messages posted to the local F3
 * endpoint, and the manager's answer for a branch link. The first test makes the endpoint refuse
 * one post, so the status message arrives only if the service posts it again. The second test
 * checks that an unknown platform id still gets "success" and adds no row.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zw.eureka809.manager.T809Manager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Open and close a platform's service over POST /receivef3/message; status posted to F3 with retry.
 */
class FeginCommandTest extends ServiceTestBase {

    @Autowired
    T809Manager t809Manager;

    /**
     * True for a status message about the given platform: msgID 49162 and a matching t809PlatId
     * inside desc. A message with no desc throws a NullPointerException rather than giving false.
     */
    static boolean statusOf(com.alibaba.fastjson.JSONObject message, String platformId) {
        return message.getJSONObject("desc").getIntValue("msgID") == 49162
                && platformId.equals(message.getJSONObject("desc").getString("t809PlatId"));
    }

    @Test
    void openThenCloseService() throws Exception {
        // the first post of the status message fails and is delivered on the retry
        f3Failures = 1;
        assertEquals("success", command(3075, "P0", null));
        assertEquals(1, column("P0", "server_status"));
        awaitF3(m -> statusOf(m, "P0"));
        assertEquals(0, f3Failures);

        assertEquals("success", command(3331, "P0", null));
        assertEquals(0, column("P0", "server_status"));
        assertEquals(0, column("P0", "main_client"));
        awaitF3(m -> statusOf(m, "P0"));
        assertNull(t809Manager.getPlatformInfoByPlateId("P0", 2), "a closed service refuses the branch link");
    }

    @Test
    void unknownPlatformChangesNothing() throws Exception {
        assertEquals("success", command(3075, "NOPE", null));
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection(DB_URL, "eureka", "eureka");
             java.sql.ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM t809_platform WHERE id = 'NOPE'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }
}
