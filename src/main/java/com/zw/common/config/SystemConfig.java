/*
 * Binds properties under the system prefix into a Spring bean; the flag stays false when the
 * property is absent.
 */
package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "system")
public class SystemConfig {

    /**
     * 是否在内存中保存已发送的809原始报文(供0x9303补发)
     */
    private boolean storage809Cache;
}
