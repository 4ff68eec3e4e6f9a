/*
 * Sets up one Spring Boot service on a random HTTP port for all subclasses, with embedded Kafka
 * and the MariaDB and Redis servers on 127.0.0.1. The static block runs when the class loads,
 * before the Spring context is built. It reloads the platform rows, empties Redis database 5, and
 * starts the local F3 endpoint and the GreenMail SMTP server; properties() then hands their ports
 * to the service. Tests reach the service through command, which posts as F3 would. They read
 * results back through column, awaitColumn and awaitF3, which share the static F3_MESSAGES queue
 * and the f3Failures counter with the endpoint's handler thread.
 */
package com.zw.eureka809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.Jedis;

/**
 * One running service shared by all tests: real MariaDB and Redis, embedded Kafka, and an F3 endpoint
 * served here. The settings rows below are written before the service starts. The hourly position
 * count is off: KafkaForwardTest sends it itself.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "scheduled.sxUpTotalSendBackMsg=-")
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "kafka.bootstrap-servers")
public abstract class ServiceTestBase {

    /**
     * Every JDBC helper opens a fresh connection to this database as user eureka and closes it
     * when done; no connection is kept between calls.
     */
    static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/eureka809";

    /** Messages the service posted to F3. */
    static final BlockingQueue<JSONObject> F3_MESSAGES = new LinkedBlockingQueue<>();

    /** How many of the next F3 posts are answered 500. */
    static volatile int f3Failures;

    /**
     * Bound to port 0, so the system picks a free port; properties() reads it back for fegin.url.
     */
    static HttpServer f3;

    /**
     * A dynamic port avoids clashing with a fixed SMTP port; properties() passes the chosen port
     * to the service as spring.mail.port.
     */
    static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @LocalServerPort
    int httpPort;

    static {
        try {
            // The rows must exist before the service starts, because it restores open platforms at
            // startup, as StartTest checks for R1.
            resetSettings();
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                // Only database 5 is flushed; the other Redis databases are left as they are.
                jedis.select(5);
                jedis.flushDB();
            }
            f3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One handler serves every path. substring(4) drops the "msg=" prefix, so the body
            // must be a form with that single field.
            f3.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // While f3Failures is above zero, each post is answered 500 and not recorded,
                    // and the counter drops by one. For example, with 1 the first post fails and
                    // the next one lands in F3_MESSAGES.
                    boolean fail = f3Failures > 0;
                    if (fail) {
                        f3Failures--;
                    } else {
                        F3_MESSAGES.add(JSON.parseObject(URLDecoder.decode(form.substring(4), StandardCharsets.UTF_8)));
                    }
                    // A length of -1 sends the status with no response body.
                    exchange.sendResponseHeaders(fail ? 500 : 200, -1);
                    exchange.close();
                }
            });
            f3.start();
            MAIL.start();
        } catch (Exception e) {
            // Rethrowing makes class initialisation fail, so no test runs against a half-prepared
            // setup.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // fegin.url points at the local endpoint under /f3; the handler accepts any path.
        registry.add("fegin.url", () -> "http://127.0.0.1:" + f3.getAddress().getPort() + "/f3");
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
    }

    /**
     * Platforms: R1 restored at start; P13 (2013, upper platform on 19013), P19 (2019, on 19019) and
     * P5 (2013, on 19005), B13 (2013, on 19113), B19 (2019, on 19119) open; PC with the body cipher on; P0 with its service closed.
     */
    static void resetSettings() throws Exception {
        // The schema script runs through sql() as one execute call each time the class loads,
        // before the platform rows are replaced.
        String schema = new String(ServiceTestBase.class.getResourceAsStream("/schema.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        sql(schema);
        sql("DELETE FROM t809_platform");
        // The rows share this column list. Going by the platform list above, protocol_type 1 goes
        // with the 2013 platforms and 100 with the 2019 ones.
        String columns = "INSERT INTO t809_platform (id, platform_id, platform_name, ip, port, center_id, user_name,"
                + " password, protocol_type, verify_code, server_status, main_client) VALUES ";
        // R1 is open with server_status 1, and StartTest reads main_status 10 for it after
        // startup.
        sql(columns + "('R1', '11000000001', 'restored', '127.0.0.1', 19001, 1001, '1001', 'pw', 1, 1, 1, 0)");
        sql(columns + "('P13', '11000001301', 'upper 2013', '127.0.0.1', 19013, 1301, '1301', 'pw13', 1, 7, 1, 0)");
        sql(columns + "('P19', '11000001901', 'upper 2019', '127.0.0.1', 19019, 1901, '1901', 'pw19', 100, 9, 1, 0)");
        sql(columns + "('B13', '11000001113', 'branch 2013', '127.0.0.1', 19113, 1113, '1113', 'pw', 1, 3, 1, 0)");
        sql(columns + "('B19', '11000001119', 'branch 2019', '127.0.0.1', 19119, 1119, '1119', 'pw', 100, 3, 1, 0)");
        sql(columns + "('P5', '11000000005', 'refusing', '127.0.0.1', 19005, 1005, '1005', 'pw5', 1, 5, 1, 0)");
        // PC has its own column list for encrypt_flag, encrypt_key, ia, m and ic. It has no
        // platform_id, user_name, password or verify_code.
        sql("INSERT INTO t809_platform (id, platform_name, ip, port, center_id, protocol_type, server_status,"
                + " encrypt_flag, encrypt_key, ia, m, ic) VALUES ('PC', 'ciphered', '127.0.0.1', 19003, 1003, 1, 1,"
                + " 1, 123456, 20000000, 30000000, 40000000)");
        // server_status 0 makes P0 the closed service that FeginCommandTest opens and StartTest
        // expects to stay unrestored.
        sql(columns + "('P0', '11000000002', 'closed', '127.0.0.1', 19002, 1002, '1002', 'pw', 1, 1, 0, 0)");
    }

    static void sql(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "eureka", "eureka");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Both names are pasted into the SQL text, so they must be plain identifiers. A SQL NULL reads
     * as 0, and with no matching row rs.next() is false and getInt throws.
     */
    static int column(String platformId, String column) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "eureka", "eureka");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT " + column + " FROM t809_platform WHERE id = '" + platformId + "'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Posts a command to POST /receivef3/message as the F3 platform does. */
    String command(int msgId, String platformId, Object data) {
        // Without data, the message carries a minimal data object whose msgHead repeats msgID.
        JSONObject desc = new JSONObject();
        desc.put("msgID", msgId);
        desc.put("t809PlatId", platformId);
        JSONObject message = new JSONObject();
        message.put("desc", desc);
        message.put("data", data != null ? data : JSON.parseObject("{\"msgHead\":{\"msgID\":" + msgId + "}}"));
        // RestTemplate sends the MultiValueMap as a form with the single field msg, the same shape
        // the F3 handler above expects from the service.
        org.springframework.util.LinkedMultiValueMap<String, String> form = new org.springframework.util.LinkedMultiValueMap<>();
        form.add("msg", message.toJSONString());
        return new RestTemplate().postForObject("http://127.0.0.1:" + httpPort + "/receivef3/message", form, String.class);
    }

    /** Starts the platform's main link on command 4097 and accepts its login. */
    UpperPeer loginMain(String platformId, int port, boolean v2019, int centerId) throws Exception {
        // The peer listens before command 4097 is posted, so the port is already open when the
        // service connects.
        UpperPeer upper = UpperPeer.listen(port, v2019, centerId);
        command(4097, platformId, null);
        upper.accept();
        upper.await(0x1001);
        // Accepts the login with result 0 and the 4-byte value 1. The method returns only after
        // main_status reads 1.
        upper.send(0x1002, new byte[] {0, 0, 0, 0, 1});
        awaitColumn(platformId, "main_status", 1);
        return upper;
    }

    /** Waits for an F3 message that matches, dropping the others. */
    static JSONObject awaitF3(Predicate<JSONObject> match) throws InterruptedException {
        // Messages that don't match are taken off the queue and lost to later calls. The loop
        // polls in 500 ms steps until 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            JSONObject message = F3_MESSAGES.poll(500, TimeUnit.MILLISECONDS);
            if (message != null && match.test(message)) {
                return message;
            }
        }
        throw new AssertionError("no matching F3 message");
    }

    /** Polls until the value is reached or 20 s pass. */
    static void awaitColumn(String platformId, String column, int expected) throws Exception {
        // Reads once before looping, so a value already reached returns without sleeping. On
        // timeout the assert names the platform and column.
        long end = System.currentTimeMillis() + 20000;
        int value = column(platformId, column);
        while (value != expected && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            value = column(platformId, column);
        }
        org.junit.jupiter.api.Assertions.assertEquals(expected, value, platformId + "." + column);
    }
}
