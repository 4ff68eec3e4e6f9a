/*
 * Connection state for one platform: Netty channel, close type and time, verify code and
 * timestamps, with Lombok-generated accessors.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.channel.Channel;
import lombok.Data;

@Data
public class ChannelInfo {

    private String platformId;
    private int centerId;
    private int closeType = 0;
    private long closeTime;
    private Channel channel;
    private Integer verifyCode;
    private Long linkTime = 0L;
    private Long lastSendTime = 0L;
    private Long successTime = 0L;

    /**
     * Takes the platform id and center id from the parameter; close type and verify code start at
     * zero.
     */
    public ChannelInfo(T809PlatformParam param) {
        this.platformId = param.getId();
        this.centerId = param.getCenterId();
        this.closeType = 0;
        this.verifyCode = 0;
    }

    public ChannelInfo() {

    }
}
