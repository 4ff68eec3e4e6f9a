/*
 * Warning record with Lombok accessors; every field is a nullable wrapper or reference, so unset
 * values stay null rather than zero. It nests an AlarmSign and is itself carried inside
 * SupervisionAck.
 */
package com.zw.common.domain.t808.adas;

import lombok.Data;

@Data
public class WarningInfo {

    private Integer warnId;
    private Integer status;
    private Integer type;
    private Integer level;
    private Integer frontVehicleSpeed;
    private Integer frontVehicleDistance;
    private Integer deviationType;
    private Integer roadMarkings;
    private Integer roadMarkingsData;
    private Integer fatigueLevel;
    private Integer speed;
    private Integer altitude;
    private Integer latitude;
    private Integer longitude;
    private String warmTime;
    private Integer vehicleStatus;
    private AlarmSign alarmSign;
}
