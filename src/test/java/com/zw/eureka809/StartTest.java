/*
 * Checks the state right after startup. R1, open in the settings, is restored with main_status 10
 * and resolved by host and center id 1001. P0, whose service is closed, keeps main_status 0. TCP
 * connects succeed on 8023, 8022 and the HTTP port.
 */
package com.zw.eureka809;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zw.eureka809.manager.T809Manager;

import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The service starts, restores open platforms and listens on both branch-link ports.
 */
class StartTest extends ServiceTestBase {

    @Autowired
    T809Manager t809Manager;

    @Test
    void restoresOpenPlatformsAndListens() throws Exception {
        assertEquals(10, column("R1", "main_status"));
        assertEquals(10, t809Manager.getT809PlatformParamByPlateId("R1").getMainStatus());
        assertEquals("R1", t809Manager.getPlatformIdByHostAndCenterId("127.0.0.1", 1001));
        assertEquals(0, column("P0", "main_status"), "a closed service is not restored");
        // Only a successful connect is checked; a refused port throws before the assert is
        // reached.
        for (int port : new int[] {8023, 8022, httpPort}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                assertTrue(socket.isConnected());
            }
        }
    }
}
