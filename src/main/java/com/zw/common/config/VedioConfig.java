/*
 * Binds properties under the vedio prefix into a Spring bean holding a host and port; either stays
 * null when unset.
 */
package com.zw.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "vedio")
public class VedioConfig {

    /**
     * 音视频资源服务器地址,0x1801/0x1A01应答中上报
     */
    private String checkResourceHost;
    private Integer checkResourcePort;
}
