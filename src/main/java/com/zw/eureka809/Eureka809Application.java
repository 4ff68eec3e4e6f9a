/*
 * Spring Boot entry point with scheduling enabled. Scanning both com.zw.eureka809 and
 * com.zw.common registers the shared helpers, such as RedisHelper and MsgUtil, as beans.
 */
package com.zw.eureka809;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication(scanBasePackages = {"com.zw.eureka809", "com.zw.common"})
public class Eureka809Application {

    public static void main(String[] args) {
        SpringApplication.run(Eureka809Application.class, args);
    }
}
