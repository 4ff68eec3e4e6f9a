/*
 * Posts F3 messages as a URL-encoded form field named msg that holds the message's fastjson text.
 * sendMessage only queues non-null messages. workSendMessage performs the blocking HTTP POST to
 * fegin.url and reports success as a boolean, never throwing. One HttpClient is reused for every
 * request.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.eureka809.queue.FeginQueue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 向F3平台推送消息: sendMessage入队,FeginWorker调用workSendMessage逐条发送
 */
@Component
public class FeginClient {
    private static final Logger log = LoggerFactory.getLogger(FeginClient.class);

    /**
     * Connection attempts give up after 5 seconds, and each request also has a 10-second overall
     * timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Autowired
    private FeginQueue feginQueue;

    @Value("${fegin.url}")
    private String url;

    public void sendMessage(Message message) {
        if (Objects.nonNull(message)) {
            feginQueue.sendMsg(message);
        }
    }

    public boolean workSendMessage(Message message) {
        try {
            // For example, the JSON {"a":1} is sent as msg=%7B%22a%22%3A1%7D.
            String form = "msg=" + URLEncoder.encode(JSON.toJSONString(message), StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build();
            // The response body is discarded, because only the status code matters.
            int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any 2xx status counts as delivered; redirects, client errors and server errors
            // return false.
            return status >= 200 && status < 300;
        } catch (Exception ex) {
            log.error("FEGIN-推送数据失败:{}", ex.getMessage());
            return false;
        }
    }
}
