/*
 * Record holding a maximum speed, duration and set time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class VehicleSpeedingThresholdReq {

    private Integer maxSpeed;
    private Integer duration;
    private Long setTime;
}
