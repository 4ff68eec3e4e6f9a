/*
 * Binds slave.host, slave.port2013 and slave.port2019 through Lombok accessors; any property left
 * unset stays null.
 */
package com.zw.eureka809.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "slave")
public class SlaveConfig {

    /**
     * 上级平台回连从链路的地址(登录0x1001中的DOWN_LINK_IP/PORT)
     */
    private String host;
    private Integer port2013;
    private Integer port2019;
}
