/*
 * Record holding channel, avitemType, an authorize code and a VehicleGps fix.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class RealVideoStartUp {

    private Integer channelId;
    private Integer avitemType;
    private String authorizeCode;
    private VehicleGps gnssData;
}
