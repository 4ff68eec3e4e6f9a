/*
 * Video query record with channel, time range, alarm type, avitemType, streamType, memType, an
 * authorize code and a VehicleGps fix.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class VideoInfo {

    private Integer channelId;
    private Long startTime;
    private Long endTime;
    private Long alarmType;
    private Integer avitemType;
    private Integer streamType;
    private Integer memType;
    private String authorizeCode;
    private VehicleGps gnssData;
}
