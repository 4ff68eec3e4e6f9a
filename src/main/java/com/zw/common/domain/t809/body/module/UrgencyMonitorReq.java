/*
 * Record holding an authentication code, access point, credentials, a server IP with TCP and UDP
 * ports, and an end time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UrgencyMonitorReq {

    private String authenicationCode;
    private String accessPointName;
    private String userName;
    private String passWord;
    private String serverIp;
    private Integer tcpPort;
    private Integer udpPort;
    private Long endTime;
}
