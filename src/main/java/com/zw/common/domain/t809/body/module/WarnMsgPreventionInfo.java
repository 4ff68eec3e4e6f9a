/*
 * Warning detail record; warnId and vehicleStatus are primitive longs defaulting to 0, so an unset
 * value reads as zero, while the rest are nullable. It carries event, level, front vehicle, road
 * marking, speed, altitude, time, device and media count fields.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class WarnMsgPreventionInfo {

    private long warnId;
    private Integer signStatus;
    private Integer alarmEvent;
    private Integer level;
    private Integer fatigueLevel;
    private Integer frontVehicleSpeed;
    private Integer frontVehicleDistance;
    private Integer deviationType;
    private Integer roadMarkings;
    private Integer roadMarkingsData;
    private Integer gpsSpeed;
    private Integer altitude;
    private String time;
    private long vehicleStatus;
    private String deviceNumber;
    private Integer serialNumber;
    private Integer mediaCount;
    private Integer reserve;
}
