/*
 * Copies a platform's ID, center ID, credentials and protocol type from T809PlatformParam. Host
 * and port start as null and are set afterward through the @Data setters. Only this constructor
 * exists, so every instance needs a source param.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import lombok.Data;

/**
 * 主链路客户端信息,host/port为本地从链路服务地址
 */
@Data
public class PlatformInfo {

    private String platformId;
    private Integer centerId;
    private String host;
    private Integer port;
    private String userName;
    private String password;
    private Integer protocolType;

    public PlatformInfo(T809PlatformParam param) {
        this.platformId = param.getId();
        this.centerId = param.getCenterId();
        this.userName = param.getUserName();
        this.password = param.getPassword();
        this.protocolType = param.getProtocolType();
    }
}
